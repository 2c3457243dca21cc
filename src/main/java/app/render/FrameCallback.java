package app.render;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * Output of the camera preview: frames read back for tracking, pictures read back from the
 * preview, videos it saved and errors. Set through CameraView.setFilterCallBack.
 */
public interface FrameCallback {

    void onError(Exception e);

    void onVideoSaved(File file, Uri uri);

    void onFrame(byte[] data);

    void onPictureTaken(Bitmap bitmap);
}
