/*
 * Sets up Robolectric's camera service with two cameras and their 1080p recording profiles, for
 * tests of the capture code. install registers back camera "0" and front camera "1" in the shadow
 * CameraManager, then adds a profile for each id. characteristics fills in the metadata for one
 * camera. streams builds the stream configuration map that characteristics stores, and only the
 * back camera gets high-speed sizes.
 */
package com.dy.capture.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.util.Range;

import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The host's cameras as Robolectric's camera service offers them: back camera "0" (with 120 fps
 * high-speed video at 1920x1080) and front camera "1", and their 1080p recording profiles.
 */
public class HostCameras {
    /**
     * Raw format codes of the kind the StreamConfigurationMap constructor takes, used as the first
     * column of each output row in streams.
     */
    static final int PRIVATE = 0x22;
    static final int BLOB = 0x21;

    /**
     * The context's camera service must be Robolectric's shadow CameraManager, because shadowOf
     * casts to it; calling install twice adds the same ids again.
     */
    public static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT));
        // Ids 0 and 1 match the two cameras added above. Each gets 20 Mbit/s, 30 fps, 1920x1080
        // video and 128 kbit/s, 48 kHz, two-channel audio.
        for (int id = 0; id < 2; id++) {
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_1080P,
                    ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_1080P, 2, 2, 20000000, 30,
                            1920, 1080, 3, 128000, 48000, 2));
        }
    }

    /**
     * Any facing other than LENS_FACING_BACK, external included, gets the front camera's values.
     */
    public static CameraCharacteristics characteristics(int facing) {
        boolean back = facing == CameraCharacteristics.LENS_FACING_BACK;
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // Only the back camera declares constrained high-speed video, which matches the high-speed
        // sizes it alone is given below.
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, back
                ? new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO}
                : new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, back ? 90 : 270);
        // A 4:3 array, 4000x3000, the same as the largest still size in streams.
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3, 4});
        // The front camera calls streams with no arguments, so its map has an empty high-speed
        // array.
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, back
                ? streams(new int[]{1920, 1080, 120}, new int[]{1280, 720, 240}) : streams());
        return c;
    }

    /**
     * Preview sizes 1920x1080, 1280x720 and 1440x1080, stills 4000x2250 and 4000x3000, and the
     * given high-speed video sizes with their frame rate ({width, height, fps}).
     */
    public static StreamConfigurationMap streams(int[]... highSpeedSizes) {
        // Each row is {format, width, height}; three preview-format sizes and two still sizes.
        int[][] outputs = {{PRIVATE, 1920, 1080}, {PRIVATE, 1280, 720}, {PRIVATE, 1440, 1080},
                {BLOB, 4000, 2250}, {BLOB, 4000, 3000}};
        StreamConfiguration[] configs = new StreamConfiguration[outputs.length];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[outputs.length];
        for (int i = 0; i < outputs.length; i++) {
            configs[i] = new StreamConfiguration(outputs[i][0], outputs[i][1], outputs[i][2], false);
            // Every output gets the same minimum frame duration of 33333333 ns, about 1/30 s, so
            // all of them allow 30 fps.
            durations[i] = new StreamConfigurationDuration(outputs[i][0], outputs[i][1], outputs[i][2], 33333333L);
        }
        HighSpeedVideoConfiguration[] highSpeed = new HighSpeedVideoConfiguration[highSpeedSizes.length];
        for (int i = 0; i < highSpeedSizes.length; i++) {
            int[] size = highSpeedSizes[i];
            // Each entry gets a fixed fps range (min = max = fps) and fps / 30 as its last value:
            // {1920, 1080, 120} gives 4 and {1280, 720, 240} gives 8.
            highSpeed[i] = new HighSpeedVideoConfiguration(size[0], size[1], size[2], size[2], size[2] / 30);
        }
        StreamConfiguration[] none = new StreamConfiguration[0];
        StreamConfigurationDuration[] noDurations = new StreamConfigurationDuration[0];
        // Only the first configuration and duration arrays and the high-speed array are filled;
        // every other array is empty, so the map lists just the outputs above.
        return new StreamConfigurationMap(configs, durations, new StreamConfigurationDuration[0],
                none, noDurations, noDurations, none, noDurations, noDurations, none, noDurations, noDurations,
                none, noDurations, noDurations, highSpeed, null, false);
    }
}
