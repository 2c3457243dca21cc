package cap.phone.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.res.ResourceIds;
import app.settings.DeviceState;
import ble.gatt.CameraCommander;
import ble.gatt.CameraCommander.BleConnectionState;
import cap.device.common.view.CAPGimbalRollFineTuneViewCompat;
import cap.device.common.view.set.view.CAPStageViewCompat;
import cap.phone.set.custom.GimbalOtherView;
import cap.phone.set.custom.GimbalSetCapture1View;
import cap.phone.set.custom.GimbalSetModeView;
import cap.phone.set.custom.GimbalSetRockerView;
import cap.phone.set.custom.GimbalSetWheelView;
import cap.phone.set.list.CAPLPSecondGimbalStageView;
import cap.publics.CAPUI.CAPListView;
import cap.publics.dialog.TrimDialog;
import com.dy.capture.camera.HostCameras;
import event.ShortcutEvent;
import gimbal.AppUtils;
import mode.ModeSwitchEvent;
import peer.BlePeer;
import peer.LinkTest;
import prefs.PrefStore;
import shortcut.ShortcutButton;
import shortcut.ShortcutState;

/** The gimbal pages of the second camera UI against the stand-in gimbal. */
@RunWith(RobolectricTestRunner.class)
public class PreviewGimbalTest extends LinkTest {
    Application app;
    BlePeer gimbal;
    ActivityController<CAPLPPreviewActivity> controller;
    CAPLPPreviewActivity activity;
    CAPStageViewCompat stage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HostCameras.install(app);
        // the link ignores a service discovery within 1 s of the last one
        Thread.sleep(1100);
        gimbal = new BlePeer("00:11:22:33:44:55", "ZX-Gimbal", false);
        gimbal.advertise();
        AppUtils.getInstance().startScan();
        AppUtils.getInstance().connect("00:11:22:33:44:55");
        await(() -> events.contains(BleConnectionState.BLE_DEVICE_CONNECTED));
        // before the gimbal has reported: the list with the mode page (row 1)
        DeviceState.instance.ready = false;
        controller = Robolectric.buildActivity(CAPLPPreviewActivity.class, new Intent(app, CAPLPPreviewActivity.class)).setup();
        activity = controller.get();
        stage = activity.findViewById(ResourceIds.gimbalStage);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        CameraCommander.getInstance().disconnect3();
    }

    CAPStageViewCompat.Stage openRow(int position) {
        activity.onBackPressed();
        CAPListView list = stage.getChildAt(0).findViewById(ResourceIds.stageListView);
        list.performItemClick(null, position, position);
        return stage.top();
    }

    /** A user's tap on a switch (the pages act only on pressed switches). */
    static void tap(CompoundButton button) {
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    byte[] lastFrame() {
        return gimbal.received.get(gimbal.received.size() - 1);
    }

    void awaitFrames(int count) throws InterruptedException {
        await(() -> gimbal.received.size() >= count);
    }

    @Test
    public void settingsPagesSendTheirFramesAndFollowTheReplies() throws Exception {
        CAPLPSecondGimbalStageView follow = (CAPLPSecondGimbalStageView) openRow(0);
        ((CAPListView) follow.findViewById(ResourceIds.linearListView)).performItemClick(null, 1, 1);
        awaitFrames(1);
        assertArrayEquals(BlePeer.frame(0x83, (byte) 1), lastFrame());
        await(() -> follow.items.get(1).selected);

        GimbalSetModeView mode = (GimbalSetModeView) openRow(1);
        tap(mode.goSwitch);
        awaitFrames(2);
        assertArrayEquals(BlePeer.frame(0x85, (byte) 1), lastFrame());
        await(() -> mode.goSwitch.isChecked());
        assertNotNull(ShadowDialog.getLatestDialog());

        GimbalSetRockerView rocker = (GimbalSetRockerView) openRow(2);
        tap(rocker.switchA);
        awaitFrames(3);
        assertArrayEquals(BlePeer.frame(0x87, (byte) 1, (byte) 1), lastFrame());
        await(() -> rocker.switchA.isChecked());

        GimbalSetWheelView wheel = (GimbalSetWheelView) openRow(3);
        tap(wheel.switchA);
        awaitFrames(4);
        assertArrayEquals(BlePeer.frame(0x81, DeviceState.instance.params.offset, (byte) 1), lastFrame());
        await(() -> wheel.switchA.isChecked());

        EventBus.getDefault().post(new ShortcutEvent(ShortcutButton.VIEW_GIMBAL_CAPTURE1, ShortcutState.v_selected));
        GimbalSetCapture1View capture = activity.findViewById(ResourceIds.gimbalCapture);
        assertEquals(View.VISIBLE, capture.getVisibility());
        capture.findViewById(ResourceIds.optionThird).performClick();
        awaitFrames(5);
        assertEquals((byte) 0x88, lastFrame()[2]);
        assertEquals(2, lastFrame()[4] & 3);
        assertTrue(capture.optionThird.isSelected());
    }

    @Test
    public void otherPageCalibratesTrimsAndUpdatesTheFirmware() throws Exception {
        // the gimbal (kind 1) is at levels 13 and 10; the app carries 14 and 11
        PrefStore.putInt(app, "key_gimbal_version_pi_1", 14);
        PrefStore.putInt(app, "key_gimbal_version_pi_4", 11);
        gimbal.send(0x91, gimbal.state);
        await(() -> DeviceState.instance.ready);

        GimbalOtherView other = (GimbalOtherView) openRow(5);
        other.findViewById(ResourceIds.idLowerT3).performClick();
        assertEquals("TYPE_GYRO", last(ModeSwitchEvent.class).type);

        other.findViewById(ResourceIds.idLowerN3).performClick();
        activity.getFragmentManager().executePendingTransactions();
        TrimDialog trim = (TrimDialog) activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TrimDialog).findFirst().get();
        CAPGimbalRollFineTuneViewCompat roll = (CAPGimbalRollFineTuneViewCompat) ((ViewGroup) trim.rootView).getChildAt(0);
        roll.findViewById(ResourceIds.CLOSE_BUTTON).performClick();
        assertEquals(View.GONE, roll.getVisibility());
        trim.dismiss();

        View update = other.findViewById(ResourceIds.idUpperG2);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        await(() -> !gimbal.received.isEmpty() && lastFrame()[2] == (byte) 0xA8);
        assertArrayEquals(BlePeer.frame(0xA8, (byte) 'a'), lastFrame());
        assertEquals(View.VISIBLE, other.tipView.getVisibility());

        // part 1 done: part 4 is asked for a second later (the page takes one part reply a
        // second, by wall clock), then the update is ended
        await(() -> DeviceState.instance.redLevel == 14);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        await(() -> DeviceState.instance.alphaLevel == 11);
        await(() -> other.tipView.getVisibility() == View.GONE);
        assertArrayEquals(BlePeer.frame(0xA8, (byte) 0), lastFrame());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);
    }
}
