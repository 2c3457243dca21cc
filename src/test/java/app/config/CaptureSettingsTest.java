/*
 * Checks isSimpleMode for every CaptureQuality value: it must be true only for CAPTURE_2 and
 * CAPURE_1. The static quality is reset to NONE after the test.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import app.config.CaptureSettings.CaptureQuality;
import org.junit.After;
import org.junit.Test;

public class CaptureSettingsTest {

    @After
    public void reset() {
        CaptureSettings.quality = CaptureQuality.NONE;
    }

    @Test
    public void simpleModeHoldsOnlyForCaptureOneAndTwo() {
        for (CaptureQuality q : CaptureQuality.values()) {
            CaptureSettings.quality = q;
            boolean simple = q == CaptureQuality.CAPTURE_2 || q == CaptureQuality.CAPURE_1;
            assertEquals(q.name(), simple, CaptureSettings.isSimpleMode());
        }
    }
}
