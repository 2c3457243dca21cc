/*
 * Callbacks that report panorama capture progress, cancellation, and each ready image by its index
 * and Uri.
 */
package panorama;

import android.net.Uri;

public interface PanoramaListener {
    void onCaptureProgress(int currentCount, int maxCount, int overlapping);
    void onCancel();
    void onImageReady(int index, Uri uri);
}
