/*
 * Drives the camera screen end to end with a BlePeer playing the gimbal, checking traffic in both
 * directions. Most tests open the screen and then connect the gimbal through the base class. They
 * work the UI by clicks and spinner choices, then use waitFor to await either a matching frame in
 * the peer's received list or the UI state that the gimbal's own frames should cause. Shared
 * statics such as DeviceState.instance, CameraCommander.latestRevision and BleSettings are set or
 * released inside tests because they outlive one activity.
 */
package com.dy.capture.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import app.camera.CameraController;
import app.command.CameraAction;
import app.command.CommandMessage;
import app.ble.BleSettings;
import app.dialog.BleControlFragment;
import app.dialog.MessageDialogFragment;
import app.dialog.PhotoFragment;
import app.ui2.SettingsPanelFragmentA;
import ble.BleDevice;
import com.dy.capture.view.BleControlDialogView;
import remote.BleManager;
import app.res.ViewIds;
import app.settings.DeviceState;
import app.settings.PacketBuilder;
import ble.gatt.CameraCommander;
import com.dy.capture.camera.HostSession;
import com.dy.capture.view.GimbalSettingsView;
import gimbal.AppUtils;
import peer.BlePeer;

/** The camera screen with the stand-in gimbal connected. */
@RunWith(RobolectricTestRunner.class)
public class GimbalScreenTest extends ScreenTestBase {
    /**
     * Opens the settings panel and its Other tab; idling the main looper runs the work posted by
     * both clicks before settingsView.otherSettingsView is read.
     */
    com.dy.capture.view.OtherSettingsView openOtherSettings() {
        activity.findViewById(ViewIds.iv_settings).performClick();
        activity.findViewById(ViewIds.rb_settings_other).performClick();
        ShadowLooper.idleMainLooper();
        return activity.settingsView.otherSettingsView;
    }

    /**
     * Encodes a 40x30 bitmap filled with one ARGB color as a JPEG at quality 90, so each panorama
     * shot gets distinct, real image bytes.
     */
    static byte[] jpeg(int color) {
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shot.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Picks mode 0, starts a panorama with the record button, then plays five cues from the gimbal
     * and delivers one picture after each.
     */
    @Test
    public void panoramaShotsOnTheGimbalsCueAreStitched() throws Exception {
        HostSession session = open();
        connectGimbal();
        pickMode(0);
        // later() moves past the presenter's 2-second guard so the record click is not dropped as
        // a repeat of the mode pick.
        later();
        activity.rightControlView.recordButton.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> received((byte) 0xA3, (byte) 4)); // the wide pano starts on the gimbal
        assertTrue(activity.cameraManager.isPanoActive());

        // Each cue must cause exactly one new capture before its picture arrives: after cue n the
        // session holds n captures, so a cue that took two shots or none fails at shot n.
        for (int shot = 1; shot <= 5; shot++) {
            // the gimbal has turned: it cues the next shot of five
            EventBus.getDefault().post(new CommandMessage(CameraAction.PANAORAMA, new byte[]{-86, -86, -93, 2, 0, 0, 5}));
            ShadowLooper.idleMainLooper();
            assertEquals(shot, session.captures.size());
            // The fill color differs per shot; for example, shot 2 gives 0xFF000000 | 80 =
            // 0xFF000050.
            camera().callback.onPictureTaken(jpeg(0xFF000000 | shot * 40));
            // One second of looper time lets the picture be handled before the next cue is posted.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // After the fifth picture the stitch dialog must exist; its loading layout turning GONE
        // ends the wait, after which the provider from setUp must hold a JPEG row and the panorama
        // must be inactive.
        PhotoFragment result = activity.cameraManager.stitchDialog;
        assertNotNull(result);
        waitFor(() -> result.loadingLayout.getVisibility() == View.GONE);
        assertTrue(mediaStore.rows.values().stream().anyMatch(row -> "image/jpeg".equals(row.getAsString(MediaStore.MediaColumns.MIME_TYPE))));
        assertEquals(false, activity.cameraManager.isPanoActive());
    }

    /**
     * Follow item 2 and zoom item 1 must each send their frame with the chosen index as data; the
     * zoom choice must also clear CameraController.useLensZoom, which setUp resets to true.
     */
    @Test
    public void gimbalSettingsSendTheirFramesAndFollowTheGimbal() throws Exception {
        open();
        connectGimbal();
        activity.findViewById(ViewIds.iv_settings).performClick();
        activity.findViewById(ViewIds.rb_settings_gimbal).performClick();
        ShadowLooper.idleMainLooper();
        GimbalSettingsView panel = activity.settingsView.gimbalSettingsView;
        assertNotNull(panel);

        SettingsPanelsTest.choose(panel.followSpinner, 2);
        waitFor(() -> received(PacketBuilder.CMD_FOLLOW, (byte) 2));
        SettingsPanelsTest.choose(panel.zoomSpinner, 1);
        waitFor(() -> received(PacketBuilder.CMD_OPTION_D, (byte) 1));
        assertEquals(false, CameraController.useLensZoom);

        // the gimbal reports lens zoom again
        gimbal.state[13] = 0;
        // Resending the gimbal's 0x91 state with byte 13 cleared must move the zoom spinner back
        // to index 0.
        gimbal.send(0x91, gimbal.state);
        waitFor(() -> panel.zoomSpinner.getSelectedIndex() == 0);

        // the gimbal-mode drop-down of the status overlay
        SettingsPanelsTest.choose(activity.pingContainerView.modeSpinner, 3);
        // Index 3 of the overlay's mode spinner is expected to go out as data byte 4, not as the
        // index itself as with the settings spinners above.
        waitFor(() -> received((byte) 0x9C, (byte) 4));
    }

    @Test
    public void otherSettingsUpdateTheGimbalsBleModule() throws Exception {
        open();
        connectGimbal();
        com.dy.capture.view.OtherSettingsView panel = openOtherSettings();

        // the gimbal's BLE module is behind: its update runs with a progress dialog
        byte[] image = new byte[600];
        // A fixed seed yields the same 600 bytes on every run; the file written under this name in
        // the app's files dir is the image the transfer must deliver.
        new java.util.Random(2).nextBytes(image);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(app.getFilesDir(), "BR8051A01B_PI.bin"))) {
            out.write(image);
        }
        // With device kind 2, revision 1 and latest revision 2 set, the calibrate click is
        // expected to raise a confirmation dialog, found below under the empty tag.
        DeviceState.instance.deviceKind = 2;
        DeviceState.instance.revision = 1;
        CameraCommander.latestRevision = 2;
        panel.calibrateLayout.performClick();
        ShadowLooper.idleMainLooper();
        MessageDialogFragment confirm = (MessageDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("");
        confirm.confirmButton.performClick();
        // the link paces the transfer on its own thread
        String done = String.valueOf(CameraCommander.latestRevision);
        // Polls for up to 150 × 100 ms = 15 s of wall time, longer than waitFor's 10 s, until the
        // count text shows the latest revision; each sleep gives the link's own thread time
        // between looper idles.
        for (int i = 0; i < 150 && !done.equals(panel.countText.getText().toString()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(done, panel.countText.getText().toString()); // 100 % reported: revision shown
        // The peer must have collected exactly the file's bytes, in order.
        assertArrayEquals(image, gimbal.image.toByteArray());
    }

    @Test
    public void otherSettingsConnectTheRemote() throws Exception {
        open();
        connectGimbal();
        openOtherSettings().findViewById(ViewIds.ble_item).performClick();
        // the list opens and scans; Robolectric plays its 13-s spin out at once, so that scan has ended
        waitFor(() -> BleControlFragment.getInstance().isAdded());
        BleControlDialogView list = BleControlFragment.getInstance().rootView.findViewById(ViewIds.ble_dialog_view);

        // the remote is switched on and a refresh lists it
        new BlePeer("00:11:22:33:44:66", "BT-CTRL-1", true).advertise();
        list.refreshButton.performClick();
        waitFor(() -> list.deviceList.getAdapter().getCount() == 1);
        BleDevice remote = list.deviceAdapter.getDevices().get(0);
        assertEquals("BT-CTRL-1", remote.name);
        // Builds row 0's view from the adapter and clicks its connect action, as the list itself
        // would.
        list.deviceList.getAdapter().getView(0, null, list.deviceList).findViewById(ViewIds.ACTION_CONNECT).performClick();
        waitFor(() -> remote.state == CameraCommander.BleConnectionState.BLE_DEVICE_CONNECTED);
        assertTrue(BleManager.getInstance().isConnected());
        // BleSettings.getInstance() is shared across tests, so it is released here before the next
        // test starts.
        BleSettings.getInstance().release();
    }

    @Test
    public void aLoadingFrameFromTheGimbalShowsItsDialogForOneSecond() throws Exception {
        open();
        connectGimbal();
        // A CMD_PARAM frame with these five data bytes is expected to set activity.progressDialog,
        // which must show now and be closed after one more second of looper time.
        gimbal.send(PacketBuilder.CMD_PARAM, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 50);
        waitFor(() -> activity.progressDialog != null);
        android.app.Dialog loading = activity.progressDialog;
        assertTrue(loading.isShowing());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(loading.isShowing());
    }

    @Test
    public void infoFramesSetTheDeviceFlagFromTheirData() throws Exception {
        open();
        connectGimbal();
        // 4 data bytes: the 4th says another device holds the gimbal; the checksum (bit 1 set) is
        // no tracking flag
        gimbal.send(0x90, (byte) 1, (byte) 2, (byte) 4, (byte) 0);
        waitFor(() -> activity.pingContainerView.confirmDialog.isAdded());
        // The confirm dialog, ignoreEvents set and PingContainerView.connected false together show
        // the four-byte frame was acted on.
        assertTrue(PacketBuilder.ignoreEvents);
        assertFalse(com.dy.capture.view.PingContainerView.connected);
        // 3 data bytes carry no such flag: it is cleared, the checksum is not read as one
        gimbal.send(0x90, (byte) 1, (byte) 2, (byte) 1);
        waitFor(() -> !PacketBuilder.ignoreEvents);
    }

    @Test
    public void theScreenFindsTheRemoteWithinOneSearchPeriod() throws Exception {
        DeviceState.instance.deviceKind = 0; // nothing reported yet
        BlePeer remote = new BlePeer("00:11:22:33:44:66", "BT-CTRL-1", true);
        remote.advertise();
        // The gimbal links before the screen is built, so the screen's own search starts with the
        // gimbal already connected.
        connectGimbal();
        open();
        // one search period; the gimbal reported its kind at link-up, so the search looks for the remote
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        waitFor(() -> BleControlFragment.getInstance().isAdded());
        BleControlDialogView list = BleControlFragment.getInstance().rootView.findViewById(ViewIds.ble_dialog_view);
        waitFor(() -> list.deviceList.getAdapter().getCount() == 1);
        list.deviceList.getAdapter().getView(0, null, list.deviceList).findViewById(ViewIds.ACTION_CONNECT).performClick();
        waitFor(() -> BleManager.getInstance().isConnected());
        remote.send(0xB0); // zoom in
        // A zoom above 1 shows the remote's frame reached the camera.
        waitFor(() -> activity.cameraManager.getZoom() > 1f);
        BleSettings.getInstance().release();
    }

    @Test
    public void otherSettingsOpenTheServicePanelAndSwitchUi() throws Exception {
        open();
        connectGimbal();
        com.dy.capture.view.OtherSettingsView panel = openOtherSettings();

        // five quick taps on the name open the service panel; its buttons send their frames
        for (int i = 0; i < 5; i++) {
            panel.findViewById(ViewIds.name_item).performClick();
        }
        ShadowLooper.idleMainLooper();
        SettingsPanelFragmentA service = panel.fallbackDialog;
        assertNotNull(service);
        service.rootView.findViewById(ViewIds.optionTwo).performClick();
        // Option two must send CMD_PANEL_TYPE + 3 as a frame with no data bytes.
        waitFor(() -> received((byte) (PacketBuilder.CMD_PANEL_TYPE + 3)));
        // the debug and gimbal panels (shown for the device families that have them) send theirs
        app.ui2.SettingsPanelFragmentB debug = new app.ui2.SettingsPanelFragmentB();
        debug.show(activity.getSupportFragmentManager(), "debug");
        ShadowLooper.idleMainLooper();
        debug.rootView.findViewById(ViewIds.optionSeven).performClick();
        waitFor(() -> received((byte) (PacketBuilder.CMD_PANEL_EMPTY + 5)));
        app.ui2.SettingsPanelFragmentC gimbalPanel = new app.ui2.SettingsPanelFragmentC();
        gimbalPanel.show(activity.getSupportFragmentManager(), "gimbal");
        ShadowLooper.idleMainLooper();
        gimbalPanel.rootView.findViewById(ViewIds.optionThree).performClick();
        waitFor(() -> received((byte) (PacketBuilder.CMD_PANEL_TYPE + 4)));

        // the BLE row opens the remote-control list
        panel.findViewById(ViewIds.ble_item).performClick();
        waitFor(() -> BleControlFragment.getInstance().isAdded());

        // the exit row switches to the other camera UI
        panel.findViewById(ViewIds.exit_item).performClick();
        // The exit row must finish the activity with result code 7788.
        assertEquals(7788, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
