/*
 * Base for plain dialogs whose subclasses supply the content view, its setup, the window size and
 * whether to show immersively. onCreate builds and sizes the window from those hooks. show wraps
 * the system show so that immersive dialogs keep the system bars hidden.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;

public abstract class BaseRotatableDialog extends Dialog {

    public Context context;

    public BaseRotatableDialog(Context context) {
        super(context);
        this.context=context;
    }
    public abstract boolean isImmersive();

    public abstract Size getDialogSize();

    public abstract View createContentView();

    public abstract void initViews(View view);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = createContentView();
        setContentView(rootView);
        // initViews gets the same view that was passed to setContentView, after it is attached, so
        // subclasses can look up its children there.
        initViews(rootView);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // getDialogSize is called twice here, so it must return the same width and height on each
        // call.
        lp.width = getDialogSize().getWidth();
        lp.height = getDialogSize().getHeight();
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
    @Override
    public void show() {
        // Non-immersive dialogs take the plain show and leave the system bars as they are.
        if (isImmersive()) {
            // not focusable while showing, so the system bars stay hidden
            getWindow().setFlags(8, 8);
            super.show();
            hideSystemUi(getWindow().getDecorView());
            // Focus comes back only after the hiding flags are on the decor view.
            getWindow().clearFlags(8);
        } else {
            super.show();
        }
    }

    public final void hideSystemUi(View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

}
