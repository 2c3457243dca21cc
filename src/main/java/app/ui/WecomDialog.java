/*
 * Small dialog whose only button closes it; it can also be dismissed by back press or a touch
 * outside.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;

import com.dy.capture.google.R;

import app.ui2.BaseRotatableDialog;

public class WecomDialog extends BaseRotatableDialog {
    public WecomDialog(Context context) {
        super(context);
    }

    @Override
    public boolean isImmersive() {
        return false;
    }

    @Override
    public View createContentView() {
        return LayoutInflater.from(context).inflate(R.layout.dialog_wecom, null);
    }

    @Override
    public void initViews(View contentView) {
        // The button only dismisses; no other action is wired to it.
        contentView.findViewById(R.id.btn_go_wechat).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();

                    }
                }
        );
    }

    @Override
    public Size getDialogSize() {
        // Both sides use the same dimension resource, giving a square dialog.
        return new Size(context.getResources().getDimensionPixelSize(R.dimen.dp_300),
                context.getResources().getDimensionPixelSize(R.dimen.dp_300));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }
}
