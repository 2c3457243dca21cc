/*
 * A dialog fragment that asks the user to confirm, with a title, a message, a checkbox and an
 * optional cancel button. Before showing, the caller sets the text and the confirm listener
 * through setOptions, and sets the public cancelListener and showCloseButton fields. onCreateView
 * inflates the layout, onViewCreated binds those values and the click handlers, and onStart sizes
 * and centers the window with the system bars hidden. The checkbox state is copied into checked,
 * which the caller reads with isChecked.
 */
package app.ui2;

import android.animation.ObjectAnimator;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.capture.ui.BaseCameraActivity;
import app.res.LayoutIds;
import app.res.StyleIds;
import app.res.ViewIds;
import app.dimen.DimenUtils;

public class OptionDialogFragment extends DialogFragment {
    public Button confirmButton;
    public View.OnClickListener confirmListener;
    public CheckBox checkBox;
    public View.OnClickListener cancelListener;
    public TextView messageView;
    public TextView titleView;
    /**
     * Starts false and changes only when the user toggles the checkbox; the box's starting state
     * in the layout is not copied here.
     */
    public boolean checked;
    public String message;
    public String title;
    public View rootView;
    /**
     * Defaults to false, in which case the cancel button keeps its layout visibility and gets no
     * click listener.
     */
    public boolean showCloseButton;

    @Override
    public void onResume() {
        super.onResume();
        // Applied again on each resume from the current screenRotation: 90 gives 0 and 270 gives
        // 180.
        this.rootView.setRotation((float) (BaseCameraActivity.screenRotation - 90));
    }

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
        attributes.width = DimenUtils.dpToPx(getResources(), 250);
        attributes.height = DimenUtils.dpToPx(getResources(), 250);
        // 17 is Gravity.CENTER. Both sides are 250 through DimenUtils.dpToPx.
        attributes.gravity = 17;
        window.setAttributes(attributes);
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Binds rootView, which is the same object that onCreateView returned as view.
        bindViews(rootView);
    }

    public final void bindViews(View view) {
        titleView = view.findViewById(ViewIds.title);
        messageView = view.findViewById(ViewIds.message);
        checkBox = view.findViewById(ViewIds.checkBox);
        confirmButton = view.findViewById(ViewIds.confirmButton);
        View findViewById = view.findViewById(ViewIds.cancelButton);
        if (showCloseButton) {
            findViewById.setVisibility(View.VISIBLE);
            findViewById.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            // The cancel listener, if set, runs first, and dismiss follows whether
                            // or not a listener is set.
                            if (OptionDialogFragment.getCancelListener(OptionDialogFragment.this) != null) {
                                OptionDialogFragment.getCancelListener(OptionDialogFragment.this).onClick(view);
                            }
                            OptionDialogFragment.this.dismiss();
                        }
                    });
        }
        titleView.setText(title);
        messageView.setText(message);
        // Only changes are copied, so checked matches the box once the user has touched it.
        checkBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                        OptionDialogFragment.setChecked(OptionDialogFragment.this, z);
                    }
                });
        confirmButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // The confirm listener runs before dismiss, so it can still read isChecked
                        // and the fragment's fields.
                        if (OptionDialogFragment.getConfirmListener(OptionDialogFragment.this) != null) {
                            OptionDialogFragment.getConfirmListener(OptionDialogFragment.this).onClick(view);
                        }
                        OptionDialogFragment.this.dismiss();
                    }
                });
    }

    /**
     * Only stores the values; bindViews copies title and message into the views once, so this must
     * run before the view is created.
     */
    public void setOptions(String title, String message, View.OnClickListener confirmListener) {
        this.title = title;
        this.message = message;
        this.confirmListener = confirmListener;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set in onCreate, before the dialog is built.
        setStyle(2, StyleIds.dialogStyle);
    }

    /**
     * The inner listeners read the listener through these accessors at click time, so a listener
     * set after binding still runs.
     */
    public static View.OnClickListener getCancelListener(OptionDialogFragment optionDialogFragment) {
        return optionDialogFragment.cancelListener;
    }

    public static View.OnClickListener getConfirmListener(OptionDialogFragment optionDialogFragment) {
        return optionDialogFragment.confirmListener;
    }

    public static void setChecked(OptionDialogFragment optionDialogFragment, boolean z) {
        optionDialogFragment.checked = z;
    }

    public boolean isChecked() {
        return this.checked;
    }

    /**
     * Animates from the current rotation to i with ObjectAnimator's default duration and
     * interpolator; rootView exists only after onCreateView.
     */
    public void animateRotation(int i) {
        ObjectAnimator.ofFloat((Object) this.rootView, "rotation", new float[]{this.rootView.getRotation(), (float) i})
                .start();
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with no parent, so the layout root's size attributes do not apply. The window
        // size is set in onStart.
        this.rootView = LayoutInflater.from(getActivity()).inflate(LayoutIds.optionDialog, null);
        return this.rootView;
    }
}
