/*
 * Base for settings panels shown as dialog fragments, where each subclass gives only its window
 * size. onStart keeps the system bars hidden, makes the background transparent, centers the window
 * and sizes it. onDismiss passes the dismissal on to an optional click listener.
 */
package app.ui2;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import app.res.StyleIds;

public abstract class BaseSettingsFragment extends DialogFragment {

    public View.OnClickListener dismissListener;

    @Override
    public void onStart() {
        Window window = requireDialog().getWindow();
        // not focusable while showing, so the system bars stay hidden
        window.setFlags(8, 8);
        super.onStart();
        // immersive sticky fullscreen
        window.getDecorView().setSystemUiVisibility(5894);
        window.clearFlags(8);
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams attributes = window.getAttributes();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        // Asked on every onStart rather than cached, so subclasses can compute it from current
        // resources.
        Size dialogSize = getDialogSize();
        attributes.width = dialogSize.getWidth();
        attributes.height = dialogSize.getHeight();
        attributes.gravity = 17;
        window.setAttributes(attributes);
    }

    public abstract Size getDialogSize();

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (this.dismissListener != null) {
            // The listener is called with a null view, so it must not use its argument.
            this.dismissListener.onClick(null);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The style is set in onCreate, before the fragment builds its dialog, which is when the
        // style takes effect.
        setStyle(1, StyleIds.dialogStyle);
    }

    public void setDismissListener(View.OnClickListener onClickListener) {
        this.dismissListener = onClickListener;
    }
}
