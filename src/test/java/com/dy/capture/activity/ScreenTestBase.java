/*
 * Base for the screen tests. setUp installs the host cameras and a MediaStore content provider,
 * grants permissions, stores two guide flags and resets statics that outlive an activity. open
 * then builds CameraControlActivity and waits until the camera streams into its preview. Helpers
 * drive the screen by touch, advance the main looper and link a BlePeer as the gimbal, and waitFor
 * is the polling loop they all share. Two @After methods close the activity and disconnect the
 * gimbal, and JUnit sets no order between them.
 */
package com.dy.capture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.camera.CameraController.CaptureMode;
import app.camera.CameraController;
import app.camera.CameraPrefs;
import app.camera.CaptureController;
import app.camera.CaptureFragments;
import app.dialog.BleControlFragment;
import app.dialog.GuideOverlay;
import app.command.CameraAction;
import app.command.CommandMessage;
import app.render3.OesTexture;
import app.res.RawRes;
import app.res.ViewIds;
import app.util.FileUtils;
import app.util.HostMediaStore;
import app.settings.PacketBuilder;
import gimbal.AppUtils;
import com.dy.capture.camera.CameraParams;
import com.dy.capture.camera.HostCameras;
import com.dy.capture.camera.HostSession;
import com.dy.capture.camera.ShadowHostCameraDevice;
import prefs.PrefStore;
import render.CameraPreview;
import res.RawIds;

/** Opens the camera screen on the host's cameras and works it as a user does. */
@Config(shadows = ShadowHostCameraDevice.class)
public abstract class ScreenTestBase {
    Application app;
    HostMediaStore mediaStore;
    ActivityController<CameraControlActivity> controller;
    CameraControlActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so nextSession cannot take a session left by the previous test for this one's.
        ShadowHostCameraDevice.lastSession = null;
        HostCameras.install(app);
        mediaStore = Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PrefStore.putBoolean(app, "key_guide_home", true);
        // the screen's statics outlive one activity
        com.dy.capture.view.TemplateModeView.sPaused = false;
        com.dy.capture.view.PingContainerView.connected = false;
        CameraController.timelapseMinutes = -1;
        CameraController.useLensZoom = true;
        CaptureController.instance = null;
        BleControlFragment.instance.datas = null;
        PrefStore.putBoolean(app, "key_guide_pano", true);
    }

    @After
    public void tearDown() {
        // controller is null when a test never reached open(), for example after an early failure.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens the screen; its GL preview reports a 1920x1080 surface and the camera streams. */
    HostSession open() throws InterruptedException {
        controller = Robolectric.buildActivity(CameraControlActivity.class).setup();
        activity = controller.get();
        return stream();
    }

    /** The screen's GL preview reports its surface; waits for the camera to stream into it. */
    HostSession stream() throws InterruptedException {
        CameraPreview preview = (CameraPreview) activity.cameraView.preview;
        // The renderer gets texture 1 directly, and 500 ms of looper time pass before the
        // 1920x1080 size is reported; nextSession(null) then accepts any session that has a
        // repeating request.
        preview.renderer.surfaceTexture = new OesTexture(1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        preview.onSurfaceChanged(1920, 1080);
        return nextSession(null);
    }

    /** The session that replaces previous once it streams. */
    public static HostSession nextSession(HostSession previous) throws InterruptedException {
        // A session counts only once it differs from previous and carries its repeating request,
        // so a replacement that is still configuring is not returned.
        waitFor(() -> ShadowHostCameraDevice.lastSession != previous && ShadowHostCameraDevice.lastSession.repeating != null);
        return ShadowHostCameraDevice.lastSession;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall time, not looper time, bounds the wait at 10 s; the final assert checks the
        // condition again, so one that becomes true on the last pass still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void tap(View view) {
        view.getLocationInWindow(new int[2]);
        long now = SystemClock.uptimeMillis();
        // Down and up are sent at the view's centre in its own coordinates, 50 ms apart, so
        // together they form a tap.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps a mode on the mode wheel. */
    void pickMode(int item) {
        View wheel = activity.rightControlView.modeWheel;
        View child = ((android.view.ViewGroup) wheel).getChildAt(item);
        long now = SystemClock.uptimeMillis();
        // The child's centre is taken in the wheel's coordinates (left or top plus half the size)
        // because the events go to the wheel, not to the child.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The presenter ignores a second key within 2 s (by wall clock, which Robolectric leaves running). */
    void later() {
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        // Besides 2.1 s of looper time, lastActionTime is moved back 4100 ms so the wall-clock gap
        // exceeds 2 s however little real time has passed.
        activity.cameraManager.lastActionTime -= 4100;
    }

    peer.BlePeer gimbal;

    /** The gimbal advertises and the screen's link connects to it. */
    void connectGimbal() throws InterruptedException {
        Thread.sleep(1100); // the link ignores a service discovery within 1 s of the last one
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        gimbal = new peer.BlePeer("00:11:22:33:44:55", "ZX-Gimbal", false);
        gimbal.advertise();
        // as the screen's own search does: its callback replaces one a closed devices tab left
        ble.gatt.CameraCommander.getInstance().setDeviceListCallback(null);
        AppUtils.getInstance().startScan();
        // Connects to the peer's address right after the scan starts; the wait ends once AppUtils
        // reports the link.
        AppUtils.getInstance().connect(gimbal.device.getAddress());
        waitFor(() -> AppUtils.getInstance().isConnected());
    }

    /** Whether the gimbal received the frame cmd with data. */
    boolean received(byte cmd, byte... data) {
        // The expected frame is built by the same PacketBuilder.buildFrame the app uses, so a
        // match compares whole frames byte for byte.
        byte[] frame = PacketBuilder.buildFrame(cmd, data);
        return gimbal.received.stream().anyMatch(f -> java.util.Arrays.equals(f, frame));
    }

    @After
    public void disconnectGimbal() {
        // Disconnecting through the shared CameraCommander instance stops a link from carrying
        // over into the next test.
        if (gimbal != null) ble.gatt.CameraCommander.getInstance().disconnect();
    }

    CameraParams camera() {
        // The view's controller is cast to CameraParams; tests use its callback to deliver
        // pictures.
        return (CameraParams) activity.cameraView.controller;
    }

}
