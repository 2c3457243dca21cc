/*
 * On inflation it walks every nested child, hooks each RadioButton and records the one checked in
 * XML. A user check calls check(id), which unchecks the previous button, checks the new one and
 * notifies the listener. The updating flag keeps the setChecked calls made inside check from
 * re-entering it. Buttons added after inflation are not hooked.
 */
package cap.publics.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose buttons may sit anywhere below it (in rows, for example): one button is
 * checked at a time.
 */
public class MyRadioGroup extends LinearLayout {
    public int checkedId = View.NO_ID;
    public OnCheckedChangeListener listener;
    private boolean updating;

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        hook(this);
    }

    private void hook(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                // If several buttons are checked in XML, the last one found wins.
                if (((RadioButton) child).isChecked()) checkedId = child.getId();
                ((RadioButton) child).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        // Uncheck events are ignored; only a button becoming checked drives the
                        // group.
                        if (isChecked && !updating) check(button.getId());
                    }
                });
            } else if (child instanceof ViewGroup) {
                hook((ViewGroup) child);
            }
        }
    }

    public void check(int id) {
        // Checking the current id again does nothing and does not notify the listener.
        if (id == checkedId) return;
        updating = true;
        if (checkedId != View.NO_ID) {
            // findViewById searches the whole subtree, so buttons nested in rows are found by id.
            View old = findViewById(checkedId);
            if (old instanceof RadioButton) ((RadioButton) old).setChecked(false);
        }
        View now = findViewById(id);
        if (now instanceof RadioButton) ((RadioButton) now).setChecked(true);
        updating = false;
        checkedId = id;
        if (listener != null) listener.onCheckedChanged(this, id);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MyRadioGroup group, int checkedId);
    }
}
