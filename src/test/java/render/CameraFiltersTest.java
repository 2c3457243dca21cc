/*
 * Checks that CameraFilters.createFilter maps a filter type number to a scene with the expected
 * filter class, and that the scene returned for 200 is the one SceneManager holds, with its
 * position bounded by the strength set through CameraFilters.getInstance().
 */
package render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scene.Scene;
import filter.FairyTaleFilter;
import filter.PassthroughFilter;
import filter.SmoothFilter;
import scene.SceneManager;

@RunWith(RobolectricTestRunner.class)
public class CameraFiltersTest {

    @Test
    public void filterTypeSelectsTheSceneAndHitchcockStrengthStaysInRange() {
        // Types 0, 1 and 2 are expected to give a passthrough, a smooth and a fairy-tale filter,
        // in that order.
        assertTrue(CameraFilters.createFilter(0, RuntimeEnvironment.getApplication()).filter instanceof PassthroughFilter);
        assertTrue(CameraFilters.createFilter(1, RuntimeEnvironment.getApplication()).filter instanceof SmoothFilter);
        assertTrue(CameraFilters.createFilter(2, RuntimeEnvironment.getApplication()).filter instanceof FairyTaleFilter);

        // The Hitchcock scene is the one the camera screen steers through SceneManager.
        Scene hitchcock = CameraFilters.createFilter(200, RuntimeEnvironment.getApplication());
        assertSame(SceneManager.getScene(), hitchcock);
        CameraFilters.getInstance().setStrength(1.8f);
        // Pushing the position 0.3 past a strength of 1.8 is expected to leave it at 1.8, not 2.1.
        SceneManager.getScene().setPosition(SceneManager.getScene().getPosition() + 0.3f);
        assertEquals(1.8f, SceneManager.getScene().getPosition(), 0f);
        // A negative strength is expected to read back as position 0.
        CameraFilters.getInstance().setStrength(-0.5f);
        assertEquals(0f, SceneManager.getScene().getPosition(), 0f);
    }
}
