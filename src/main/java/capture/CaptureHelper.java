package capture;

import androidx.fragment.app.FragmentActivity;

import app.util.FileUtils;

/**
 * Readies capture before a gimbal connection can open a camera screen.
 */
public class CaptureHelper {

    /**
     * Makes sure the DCIM/Capture folder the camera screens save into exists.
     */
    public static void prepare(FragmentActivity activity) {
        FileUtils.ensureDcimDirExists();
    }
}
