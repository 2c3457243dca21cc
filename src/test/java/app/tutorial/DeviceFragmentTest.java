/*
 * Robolectric tests drive the device tab of HomeActivity, with start() building the activity,
 * idling the main looper and returning the DeviceFragment found in fl_container. connectTo()
 * advertises a BlePeer before start() so the scan can find it, then waits for the list to fill and
 * taps the connect action of the first row. It then waits until CaptureSettings.quality leaves
 * NONE and returns the next activity started for a result. consentGiven() prepares each test
 * before any activity exists, and release() takes the activity down and disconnects the shared
 * CameraCommander so no link carries into the next test.
 */
package app.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dy.capture.google.R;
import com.pelroria.camera.HomeActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.config.CaptureSettings;
import app.config.CaptureSettings.CaptureQuality;
import app.res.ViewIds;
import app.ui.DeviceDialog;
import app.ui.TutorialDialog;
import ble.gatt.CameraCommander;
import peer.BlePeer;
import peer.LinkTest;
import prefs.PrefStore;

/**
 * The devices tab with Bluetooth on and its permissions granted, the terms accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest extends LinkTest {
    /**
     * Set by start(); release() drives this controller through pause, stop and destroy after each
     * test.
     */
    ActivityController<HomeActivity> controller;
    /**
     * The built activity, used as the context for preference reads and through shadowOf(home) to
     * read which activity it started.
     */
    HomeActivity home;

    @Before
    public void consentGiven() throws InterruptedException {
        // The link ignores a service discovery within 1 s of the last one it handled.
        Thread.sleep(1100);
        // Written before any test calls start(), so HomeActivity already finds the flag set on its
        // first setup.
        PrefStore.putBoolean(RuntimeEnvironment.getApplication(), "access_privacy", true);
        // Granted on the application's shadow, so checks made through any context of the app see
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    @After
    public void release() {
        // The tab leaves first, so the dropped link does not start its scan again.
        controller.pause().stop().destroy();
        // CameraCommander is a singleton reached through getInstance(), so its link would
        // otherwise outlive this test.
        CameraCommander.getInstance().disconnect();
    }

    /**
     * The cast fails with ClassCastException if fl_container holds a fragment of another type.
     */
    DeviceFragment start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // Runs work that was posted to the main thread during setup, so the fragment is in place
        // before findFragmentById looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return (DeviceFragment) home.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    /**
     * Scans with the stand-in gimbal in range, taps it in the list, and returns the screen the
     * tab opens once the gimbal is connected.
     */
    ShadowActivity.IntentForResult connectTo(String name, String address) throws Exception {
        // With this flag set the TutorialDialog does not open over the list;
        // firstRunShowsTheTutorialAndTheTickKeepsItAway starts without it and gets the dialog.
        PrefStore.putBoolean(RuntimeEnvironment.getApplication(), "key_hide_tutorial", true);
        // Advertised before start(), so the peer is already visible when the tab's delayed scan
        // begins.
        new BlePeer(address, name, false).advertise();
        DeviceFragment devices = start();
        // The tab scans 500 ms after it resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The conditions are checked left to right, so adapter is only read once the fragment is
        // added and getCount() only once adapter is non-null.
        await(() -> devices.deviceAdapter.isAdded() && devices.deviceAdapter.adapter != null
                && devices.deviceAdapter.adapter.getCount() > 0);
        ListView list = devices.deviceAdapter.requireView().findViewById(R.id.list_view);
        // getView(0, null, list) builds the first row straight from the adapter, with no layout
        // pass on the ListView; the only peer advertised here fills that row.
        list.getAdapter().getView(0, null, list).findViewById(ViewIds.ACTION_CONNECT).performClick();
        // Quality leaves NONE once the connected gimbal's model is known, which marks the
        // connection as finished.
        await(() -> CaptureSettings.quality != CaptureQuality.NONE);
        // Advances 800 ms of main-looper time so that delayed work posted after the connection,
        // such as opening the next screen, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Returns null when nothing was started; the tests then fail on opened.intent.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    @Test
    public void scanListsTheGimbalConnectsAndOpensItsCameraScreen() throws Exception {
        ShadowActivity.IntentForResult opened = connectTo("Capture 5", "00:11:22:33:44:55");
        assertEquals(CaptureQuality.CAPTURE_5, CaptureSettings.quality);
        assertEquals("com.dy.capture.activity.CameraControlActivity", opened.intent.getComponent().getClassName());
        // The stored gimbal type is the advertised name "Capture 5" in lower case.
        assertEquals("capture 5", PrefStore.getString(home, "key_gimbal_type", ""));
    }

    @Test
    public void aCapture2OpensThePhoneCameraPreview() throws Exception {
        ShadowActivity.IntentForResult opened = connectTo("Capture 2", "00:11:22:33:44:66");
        assertEquals(CaptureQuality.CAPTURE_2, CaptureSettings.quality);
        // Unlike the Capture 5, a Capture 2 leads to the phone preview screen instead of
        // CameraControlActivity.
        assertEquals("cap.phone.preview.CAPLPPreviewActivity", opened.intent.getComponent().getClassName());
    }

    @Test
    public void aConnectionWhileTheTabIsStoppedStillClosesTheList() throws Exception {
        PrefStore.putBoolean(RuntimeEnvironment.getApplication(), "key_hide_tutorial", true);
        new BlePeer("00:11:22:33:44:77", "Capture 5", false).advertise();
        DeviceFragment devices = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(() -> devices.deviceAdapter.isAdded());

        // The tab is paused and stopped before the connection arrives, so the event reaches it
        // while it is not in the foreground.
        controller.pause().stop();
        // Posts the connected state straight to the default EventBus, without any Bluetooth link
        // being made.
        EventBus.getDefault().post(CameraCommander.BleConnectionState.BLE_DEVICE_CONNECTED);
        controller.start().resume();
        // Runs whatever the tab deferred until it resumed; the list fragment must be gone by then.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(devices.deviceAdapter.isAdded());
    }

    @Test
    public void manualChooserOpensTheChosenScreen() {
        PrefStore.putBoolean(RuntimeEnvironment.getApplication(), "key_hide_tutorial", true);
        // ll_live_gimbal opens the DeviceDialog chooser, which picks a model by hand with no scan
        // or connection.
        start().requireView().findViewById(R.id.ll_live_gimbal).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof DeviceDialog);
        chooser.findViewById(R.id.fl_cm9).performClick();
        // Tapping fl_cm9 both closes the chooser and sets CM9, and then CameraControlActivity is
        // the screen started for a result.
        assertFalse(chooser.isShowing());
        assertEquals(CaptureQuality.CM9, CaptureSettings.quality);
        assertEquals("com.dy.capture.activity.CameraControlActivity",
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void firstRunShowsTheTutorialAndTheTickKeepsItAway() {
        // key_hide_tutorial is not set in this test, so the tutorial opens as soon as the tab
        // starts.
        DeviceFragment devices = start();
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial instanceof TutorialDialog && tutorial.isShowing());
        // The tick is made before the exit tap, so closing the dialog stores key_hide_tutorial as
        // true; once the dialog closes the tab goes on to SEARCHING.
        tutorial.findViewById(R.id.check_box).performClick();
        tutorial.findViewById(R.id.iv_exit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefStore.getBoolean(home, "key_hide_tutorial", false));
        assertEquals(DeviceFragment.ConnectionState.SEARCHING, devices.state);
    }
}
