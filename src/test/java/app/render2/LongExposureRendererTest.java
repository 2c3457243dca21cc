/*
 * Each test builds a LongExposureRenderer on a new SurfaceTexture, sets its buffers and a 480x360
 * region, and draws one frame. tearDown releases the renderer and switches off beauty and long
 * exposure in their shared singletons. One test checks that beauty with the Warm preset installs a
 * SceneFilter holding three merged filters and Warm's values, and that switching beauty off
 * removes it on the next frame. The other checks that resuming exposure installs a BeautyFilter
 * for lighten and an OverlayFilter for overlay, and that pausing removes and releases the filter.
 */
package app.render2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.exposure.LongExposureController;
import app.mode.ModeEvents;
import beauty.BeautifyManager;
import beauty.BeautifyMode;
import render.filter.BeautyFilter;
import render.filter.OverlayFilter;
import render.filter.SceneFilter;

/**
 * The effect pass of the preview thread, driven by its events. Frames are drawn on the test
 * thread (drawFrame) with Robolectric's GL, which runs no shaders.
 */
@RunWith(RobolectricTestRunner.class)
public class LongExposureRendererTest {

    private LongExposureRenderer renderer;

    @Before
    public void setUp() {
        renderer = new LongExposureRenderer(new SurfaceTexture(0), null);
        renderer.initBuffers();
        renderer.setRegionSize(480, 360);
        // The first frame runs what the constructor queued (no effect while beauty is off).
        renderer.drawFrame();
    }

    @After
    public void tearDown() {
        renderer.onRelease();
        BeautifyManager.Instance.setEnabled(false);
        LongExposureController.Instance.reset();
    }

    @Test
    public void beautyModeSelectsTheSceneChainWithItsPreset() {
        BeautifyManager.Instance.setEnabled(true);
        BeautifyManager.Instance.setMode(BeautifyMode.Warm);
        // The new settings are only checked after drawFrame, which is where the renderer applies
        // them.
        renderer.drawFrame();

        SceneFilter scene = (SceneFilter) renderer.effectFilter;
        assertSame(scene, renderer.getFilter());
        assertEquals(BeautifyMode.Warm, scene.currentScene);
        assertTrue(scene.presetChanged);
        assertEquals(3, scene.getMergedFilters().size());
        assertEquals(1.1f, scene.colorFilter.saturation, 0f);
        assertEquals(0.95f, scene.colorFilter.brightness, 0f);
        assertEquals(2.0f, scene.highlightShadowFilter.highlights, 0f);

        BeautifyManager.Instance.setEnabled(false);
        renderer.drawFrame();
        assertNull(renderer.effectFilter);
        assertNull(renderer.getFilter());
    }

    @Test
    public void longExposureModeInstallsItsBlendUntilStopped() throws Exception {
        // The blend mode is selected on the test thread; only resume and pause go through
        // runOffMain.
        LongExposureController.Instance.onMessageEvent(ModeEvents.ModeSelectEvent.LongExposure_lighten);
        // The renderer takes exposure events on a background thread: post from one.
        runOffMain(LongExposureController.Instance::resumeExposure);
        renderer.drawFrame();
        assertTrue(renderer.effectFilter instanceof BeautyFilter);
        assertTrue(renderer.getFilter().isInitialized());

        // Pausing must drop the effect on the next frame.
        runOffMain(LongExposureController.Instance::pauseExposure);
        renderer.drawFrame();
        assertNull(renderer.effectFilter);
        // The stopped blend is released, not installed again.
        assertNull(renderer.getFilter());

        // After the pause, switching to overlay and resuming again must install the other blend.
        LongExposureController.Instance.onMessageEvent(ModeEvents.ModeSelectEvent.LongExposure_overlay);
        runOffMain(LongExposureController.Instance::resumeExposure);
        renderer.drawFrame();
        assertTrue(renderer.effectFilter instanceof OverlayFilter);
    }

    /**
     * Runs the task on a new thread and joins it, so its posts are done before the next drawFrame.
     */
    private static void runOffMain(Runnable runnable) throws InterruptedException {
        Thread thread = new Thread(runnable);
        thread.start();
        thread.join();
    }
}
