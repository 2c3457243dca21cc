package app.tutorial;

import com.dy.capture.google.R;

/**
 * The "more" tab: the app's icon and name.
 */
public class MoreFragment extends BaseLayoutFragment {
    @Override
    public int getLayoutId() {
        return R.layout.fragment_more;
    }
}
