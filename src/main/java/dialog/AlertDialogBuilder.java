package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A message with an OK button and, when a cancel listener is given, a cancel button. Either
 * button closes the dialog after its listener, if any, has run.
 */
public class AlertDialogBuilder {
    public final Context context;

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    public void showDialog(String message, final View.OnClickListener cancel, final View.OnClickListener ok) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ok != null) ok.onClick(null);
                    }
                });
        if (cancel != null) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel.onClick(null);
                }
            });
        }
        builder.show();
    }
}
