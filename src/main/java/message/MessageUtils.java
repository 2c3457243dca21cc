package message;

import android.widget.Toast;

import com.pelroria.camera.CaptureApplication;

/**
 * Short toast of a string resource, shown through the application context.
 */
public final class MessageUtils {

    private MessageUtils() {
    }

    public static void showMessage(int resId) {
        Toast.makeText(CaptureApplication.instance, resId, Toast.LENGTH_SHORT).show();
    }
}
