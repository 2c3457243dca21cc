/*
 * Registers itself on the default EventBus to collect RecordEvents.Action posts, gives Robolectric
 * an AVC encoder, and drives the shared RenderManager through startRecording and stopRecording
 * with a 1280x720 RecordConfig. It checks that RecordService takes the configured size, and that
 * START_RECORD_BY_PHONE and then END_RECORD are the only posts.
 */
package app.render2;

import static org.junit.Assert.assertEquals;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import camera.RecordConfig;
import recording.RecordEvents;
import recording.RecordService;

/**
 * Phone recording: the preview thread draws into a started H.264 encoder whose samples go to
 * RecordService; start and end are posted. Robolectric's codec takes no surface input, so no
 * sample is encoded here.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private final List<RecordEvents.Action> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(RecordEvents.Action action) {
        posted.add(action);
    }

    @Test
    public void startAndStopRecordingByPhone() {
        // Registers a video/avc encoder for the shadow codec to create, with 1024-byte input and
        // output buffers and a step that copies input to output.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        EventBus.getDefault().register(this);
        RecordConfig config = new RecordConfig();
        config.width = 1280;
        config.height = 720;
        RenderManager manager = RenderManager.getInstance();
        // The manager's camera texture is set up before recording starts.
        manager.getSurfaceTexture();

        manager.startRecording(RuntimeEnvironment.getApplication(), config);
        assertEquals(1280, RecordService.getInstance().videoWidth);
        assertEquals(720, RecordService.getInstance().videoHeight);
        manager.stopRecording();

        assertEquals(Arrays.asList(RecordEvents.Action.START_RECORD_BY_PHONE, RecordEvents.Action.END_RECORD), posted);
        // Unregistering and releasing the shared manager keeps this test's subscriber and recorder
        // out of later tests.
        EventBus.getDefault().unregister(this);
        manager.release();
    }
}
