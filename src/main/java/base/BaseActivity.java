package base;

import androidx.fragment.app.FragmentActivity;

/**
 * Common superclass of the app's activities (HomeActivity, BaseCameraActivity).
 */
public class BaseActivity extends FragmentActivity {
}
