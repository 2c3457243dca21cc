package app.render2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import preview.PreviewConfig;

/**
 * Tracking read-back: a camera frame on RenderManager's SurfaceTexture wakes the pixel thread,
 * which draws it into its pbuffer and hands the RGBA bytes to the listener. Robolectric's GL
 * draws nothing, so the bytes are not checked.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderManagerTest {

    @Test
    public void cameraFrameReachesTheTrackingListener() throws Exception {
        RenderManager manager = RenderManager.getInstance();
        SurfaceTexture cameraTexture = manager.getSurfaceTexture();
        BlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(16);
        PixelRenderer renderer = manager.createPixelRenderer(
                PreviewConfig.defaultWidth, PreviewConfig.defaultHeight, frames::offer);
        renderer.setCaptureEnabled(true);
        try {
            byte[] frame = null;
            // The dispatch thread starts with the first frame; later frames wake it.
            for (int i = 0; i < 50 && frame == null; i++) {
                manager.onFrameAvailable(cameraTexture);
                frame = frames.poll(100, TimeUnit.MILLISECONDS);
            }
            assertEquals(PreviewConfig.defaultWidth * PreviewConfig.defaultHeight * 4, frame.length);
        } finally {
            renderer.interrupt();
            renderer.join(5000);
            manager.release();
        }
        assertFalse(renderer.isAlive());
    }
}
