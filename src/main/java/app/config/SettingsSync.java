package app.config;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * Puts the host screen back into immersive full screen, as the settings dialogs keep their own
 * windows: called when a dialog over the camera screen resumes.
 */
public class SettingsSync {
    public static void sync(FragmentActivity activity) {
        if (activity != null) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
