package message;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelroria.camera.CaptureApplication;

/**
 * Short toast of a string resource, shown through the application context on the main thread
 * (callers include EventBus background subscribers, where a toast cannot be made).
 */
public final class MessageUtils {

    private MessageUtils() {
    }

    public static void showMessage(final int resId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CaptureApplication.instance, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
