/*
 * Shows the camera-control settings panel: three spinners backed by CameraPrefs, the connected
 * device's name, its gimbal firmware version and calibration revision, and entries that open
 * dialogs or start firmware updates. Android calls onFinishInflate first, which looks up every
 * child view. onAttachedToWindow then registers on the default EventBus, fills the spinners and
 * reads the shared DeviceState singleton, and onDetachedFromWindow unregisters. A firmware update
 * runs as a loop: a confirmed click sends a kind-specific frame naming the next part. Each Payload
 * with status byte 50 copies that part's stored version into DeviceState and then sends either the
 * next part or a completion frame. Status 48 and some tip messages hide the pending indicator, and
 * status 51 reports failure.
 */
package com.dy.capture.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cap.publics.CAPUI.TkBackgroundDialog;

import remote.BleManager;
import app.ble.BleSettings;

import app.config.CaptureSettings;

import com.dy.capture.activity.CameraControlActivity;

import app.conn.ConnectManager;

import gimbal.AppUtils;
import ble.gatt.CameraCommander;

import app.dialog.BleControlFragment;
import app.dialog.MessageDialogFragment;
import app.dialog.RotateHintFragment;

import app.bravilin.ViewAction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.settings.DeviceState;
import app.settings.PacketBuilder;
import app.settings.Payload;

import com.jaredrummler.materialspinner.MaterialSpinner;

import app.command.CommandMessage;
import app.command.CameraAction;

import org.greenrobot.eventbus.ThreadMode;

import app.capture.ui.BaseCameraActivity;

import app.ui2.SettingsPanelFragmentA;
import app.ui2.SettingsPanelFragmentB;
import app.ui2.SettingsPanelFragmentC;
import app.ui2.SeekBarDialog;

import app.camera.CameraPrefs;

import res.ArrayRes;
import res.StringIds;
import app.res.ViewIds;

import prefs.PrefStore;

import app.util.DeviceUtils;

import java.util.Arrays;

/**
 * The settings view with the spinners, the gimbal firmware entries and the device entries.
 */
public class OtherSettingsView extends LinearLayout implements View.OnClickListener {
    /**
     * Set only by bindActivity from the constructor, so this view must be inflated with a
     * CameraControlActivity context; any other context fails the cast. It is used for fragment
     * managers, runOnUiThread and finishing the screen.
     */
    public CameraControlActivity activity;

    /**
     * The selected index, not the item text, is stored through CameraPrefs.setTrackingPosition and
     * read back with getTrackingPosition.
     */
    public MaterialSpinner formatSpinner;
    public MaterialSpinner timerSpinner;
    public MaterialSpinner modeSpinner;

    public ImageView updateIcon;
    public TextView updateLabel;
    public TextView versionText;
    public TextView nameText;
    public TextView statusText;

    /**
     * Shown once an update frame has been sent; hidden by a Payload whose byte 8 is 48, or by a
     * MESSAGE_TIP whose byte 5 is 1.
     */
    public View pendingView;
    public View piView;

    /**
     * Time of the previous name_item tap, in milliseconds. Only taps less than 1000 ms apart count
     * toward opening the hidden panel.
     */
    public long lastClickTime;

    /**
     * Counts down the quick name_item taps still needed. The first tap always lands more than 1000
     * ms after lastClickTime (initially 0) and resets this to 4, so five quick taps in total are
     * needed.
     */
    public int tapCountdown = 5;

    /**
     * The shared DeviceState singleton, assigned in populateSettings. It stays null until the view
     * is attached. Levels written into it here are seen by every other holder of the singleton.
     */
    public DeviceState deviceState;

    /**
     * Static, so one flag covers all instances. It is true from onAttachedToWindow until
     * onDetachedFromWindow.
     */
    public static boolean attached;

    /**
     * Kept only so applyRotation can turn open dialogs with the screen. Each field stays null
     * until its dialog is first opened.
     */
    public RotateHintFragment photoDialog;
    public SettingsPanelFragmentB debugDialog;
    public SettingsPanelFragmentC gimbalDialog;
    public SettingsPanelFragmentA fallbackDialog;

    public String serialNumber;

    public FrameLayout calibrateLayout;
    public FrameLayout noticeLayout;

    public TextView countText;

    public View warnIcon;
    public View warnView;

    public View backgroundView;
    /**
     * Time of the last handled update-progress payload. Status-50 payloads arriving within 1000 ms
     * of it are dropped.
     */
    public long lastEventTime;

    public TextView noticeText;
    public TextView resetText;

    public View firmwareUpdateView;

    /**
     * The two-argument constructor used for XML inflation. Child views are not available yet, so
     * lookups wait for onFinishInflate.
     */
    public OtherSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindActivity(context);
    }

    /**
     * Returns the id of the next gimbal part to update: 0x61 when the stored first version is
     * newer than part1Level, else 0x64 when the stored fourth version is newer than part4Level,
     * else 0. The first part is checked first, so a device behind on both gets two rounds.
     * Example: a stored first version of 14 with part1Level 13 gives 0x61. Unknown deviceKind
     * values give 0, and so do missing preferences, which default to 0.
     */
    private byte getUpdateFirmNum() {
        // Each kind reads its own pair of preference keys. The same keys are reloaded by the
        // Payload handler once a part finishes, so both lists must stay in step.
        if (deviceState.deviceKind == 0) {
            int versionNew1 = PrefStore.getInt(getContext(), "key_gimbal_version_1", 0);
            int versionNew4 = PrefStore.getInt(getContext(), "key_gimbal_version_4", 0);
            if (versionNew1 > deviceState.part1Level) {
                return (byte) 0x61;
            }
            if (versionNew4 > deviceState.part4Level) {
                return (byte) 0x64;
            }
        } else if (deviceState.deviceKind == 1) {
            int versionNew1 = PrefStore.getInt(getContext(), "key_gimbal_version_pi_1", 0);
            int versionNew4 = PrefStore.getInt(getContext(), "key_gimbal_version_pi_4", 0);
            if (versionNew1 > deviceState.part1Level) {
                return (byte) 0x61;
            }
            if (versionNew4 > deviceState.part4Level) {
                return (byte) 0x64;
            }
        } else if (deviceState.deviceKind == 2) {
            int versionNew1 = 0;
            // Kind 2 picks its key variant from part1Id and part4Id. The payload handler reloads
            // the matching key on the same 'Q' and 'U' bytes, so both places must change together.
            if (deviceState.part1Id == 'Q') {
                versionNew1 = PrefStore.getInt(getContext(), "key_gimbal_version_c05_1_puran", 0);
            } else {
                versionNew1 = PrefStore.getInt(getContext(), "key_gimbal_version_c05_1", 0);
            }

            int versionNew4 = 0;

            if (deviceState.part4Id == 'U') {
                versionNew4 = PrefStore.getInt(getContext(), "key_gimbal_version_c05_4_4g", 0);
            } else {
                versionNew4 = PrefStore.getInt(getContext(), "key_gimbal_version_c05_4", 0);
            }
            if (versionNew1 > deviceState.part1Level) {
                return (byte) 0x61;
            }
            if (versionNew4 > deviceState.part4Level) {
                return (byte) 0x64;
            }
        } else if (deviceState.deviceKind == 3) {
            int versionNew1 = PrefStore.getInt(getContext(), "key_gimbal_version_c04_1", 0);
            int versionNew4 = PrefStore.getInt(getContext(), "key_gimbal_version_c04_4", 0);
            if (versionNew1 > deviceState.part1Level) {
                return (byte) 0x61;
            }
            if (versionNew4 > deviceState.part4Level) {
                return (byte) 0x64;
            }
        } else if (deviceState.deviceKind == 4) {
            int versionNew1 = PrefStore.getInt(getContext(), "key_gimbal_version_c09_1", 0);
            int versionNew4 = PrefStore.getInt(getContext(), "key_gimbal_version_c09_4", 0);
            if (versionNew1 > deviceState.part1Level) {
                return (byte) 0x61;
            }
            if (versionNew4 > deviceState.part4Level) {
                return (byte) 0x64;
            }
        }
        return 0;
    }

    /**
     * Closes any open dropdown. It runs on FOCUS and FOCUS_LOCK events, which this view posts
     * itself when it opens the photo and background dialogs, so no list stays open behind them.
     */
    public void refreshSpinners() {
        timerSpinner.collapse();
        modeSpinner.collapse();
        formatSpinner.collapse();
    }

    /**
     * Hands off to the system still-image camera in its own task, then finishes the control
     * activity so it does not remain underneath.
     */
    public final void openStillCamera() {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        activity.finish();
    }

    /**
     * Fills the spinners from the saved preferences and refreshes the device status.
     */
    public void populateSettings() {
        // Items are set before the selection so the saved index points into the new list. The
        // rotation is screenRotation minus 90; for example, a screenRotation of 90 leaves the
        // spinner at 0 degrees.
        modeSpinner.setItems(getResources().getStringArray(ArrayRes.mode_items));
        modeSpinner.setSelectedIndex(CameraPrefs.getPanoQuality(getContext()));
        modeSpinner.setRotation(BaseCameraActivity.screenRotation - 90);

        formatSpinner.setItems(getResources().getStringArray(ArrayRes.format_items));
        formatSpinner.setSelectedIndex(CameraPrefs.getTrackingPosition(getContext()));
        formatSpinner.setRotation(BaseCameraActivity.screenRotation - 90);

        // timers = [5s, 9s, 15s]
        timerSpinner.setItems(Arrays.asList("5s", "9s", "15s"));
        // The saved index maps onto that list: 0 is 5s, 1 is 9s, 2 is 15s.
        timerSpinner.setSelectedIndex(CameraPrefs.getControlTime(getContext()));
        timerSpinner.setRotation(BaseCameraActivity.screenRotation - 90);

        serialNumber = DeviceUtils.getChannelName(activity);
        // Must be assigned before refreshStatus, which reads levels, kind and revision from this
        // field.
        deviceState = DeviceState.getInstance();

        refreshStatus();
        // The query's answer is not awaited. The screen first shows whatever DeviceState already
        // holds, and a later DeviceState event redraws it through onMessageEvent.
        PacketBuilder.sendStateQuery();

        updateNameText();
        updatePiVisibility();
    }

    /**
     * Saves the newly selected spinner items to CameraPrefs.
     */
    public final void bindSpinnerListeners() {
        // Bound after populateSettings has restored the saved indexes. Each listener writes the
        // chosen position straight back to CameraPrefs.
        modeSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                CameraPrefs.setPanoQuality(getContext(), position);
            }
        });

        timerSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                CameraPrefs.setControlTime(getContext(), position);
            }
        });

        formatSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                CameraPrefs.setTrackingPosition(getContext(), position);
            }
        });
    }

    /**
     * Runs from onFinishInflate, before attachment, so the fields are filled by the time
     * populateSettings and the event handlers use them.
     */
    public final void findViews() {

        piView = findViewById(ViewIds.pi_layout);

        formatSpinner = findViewById(ViewIds.format_spinner);
        timerSpinner = findViewById(ViewIds.timer_spinner);
        modeSpinner = findViewById(ViewIds.mode_spinner);

        updateIcon = findViewById(ViewIds.update_icon);
        updateLabel = findViewById(ViewIds.update_label);
        versionText = findViewById(ViewIds.version_text);
        nameText = findViewById(ViewIds.name_text);
        statusText = findViewById(ViewIds.status_text);

        firmwareUpdateView = findViewById(ViewIds.firmware_update_layout);

        pendingView = findViewById(ViewIds.pending_layout);

        calibrateLayout = findViewById(ViewIds.calibrate_layout);
        countText = findViewById(ViewIds.count_text);
        warnView = findViewById(ViewIds.warn_view);
        warnIcon = findViewById(ViewIds.warn_icon);
        backgroundView = findViewById(ViewIds.background_item);

        noticeLayout = findViewById(ViewIds.notice_layout);
        noticeText = findViewById(ViewIds.notice_text);

        // Paint.setFlags replaces the whole flag set, which also clears anti-aliasing. The next
        // line turns it back on so the underlined label still renders smoothly.
        updateLabel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        updateLabel.getPaint().setAntiAlias(true);

        // binding event listeners below ....
        calibrateLayout.setOnClickListener(this);
        // Every entry shares this view's onClick, which dispatches on the clicked view's id.
        findViewById(ViewIds.photo_item).setOnClickListener(this);
        findViewById(ViewIds.background_item).setOnClickListener(this);
        findViewById(ViewIds.firmware_item).setOnClickListener(this);
        findViewById(ViewIds.name_item).setOnClickListener(this);
        findViewById(ViewIds.camera_item).setOnClickListener(this);
        findViewById(ViewIds.exit_item).setOnClickListener(this);
        // The BLE entry is kept in resetText as well as getting the click listener.
        resetText = findViewById(ViewIds.ble_item);
        resetText.setOnClickListener(this);
        // A long press copies the shown name to the clipboard. Returning false leaves the long
        // press unconsumed, so Android also delivers a click on release, which counts toward the
        // tap countdown in onClick.
        findViewById(ViewIds.name_item).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", nameText.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(),getContext().getString(StringIds.copied),Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    /**
     * Guards actions that need the camera link, showing a short toast when ConnectManager reports
     * it is not connected.
     */
    public final boolean checkConnected() {
        if (!ConnectManager.getInstance().isConnected()) {
            Toast.makeText(getContext(), StringIds.not_connected, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Apply rotation to all listed views.
     * 
     * @param rotation Rotation angle.
     */
    public void applyRotation(int rotation) {
        // Each spinner is collapsed before relayout so no open dropdown stays drawn at the old
        // angle.
        modeSpinner.setRotation(rotation);
        modeSpinner.collapse();
        modeSpinner.requestLayout();

        timerSpinner.setRotation(rotation);
        timerSpinner.collapse();
        timerSpinner.requestLayout();

        formatSpinner.setRotation(rotation);
        formatSpinner.collapse();
        formatSpinner.requestLayout();

        // Popups rotate too.
        if (photoDialog != null) {
            // Only dialogs already created are rotated; the photo dialog uses rotateView, the
            // panels use rotateIcon.
            photoDialog.rotateView(rotation);
        }
        if (debugDialog != null) {
            debugDialog.rotateIcon(rotation);
        }
        if (gimbalDialog != null) {
            gimbalDialog.rotateIcon(rotation);
        }
        if (fallbackDialog != null) {
            fallbackDialog.rotateIcon(rotation);
        }
    }

    /**
     * Matching is case-insensitive. The "capture pi" name needs AppUtils to be enabled as well,
     * while the other name shows the panel on its own.
     */
    public final void updatePiVisibility() {
        String name = CameraCommander.getInstance().getConnectedName();
        name = name.toLowerCase();
        if ((AppUtils.getInstance().isEnabled() && name.contains(("capture pi")))
                || name.contains("hi-capture-127xq")) {
            piView.setVisibility(View.VISIBLE);
        } else {
            piView.setVisibility(View.GONE);
        }
    }

    /**
     * Only touches the text while connected, so after a disconnect the last name stays visible.
     */
    public final void updateNameText() {
        if (CameraCommander.getInstance().isConnected()) {
            String name = CameraCommander.getInstance().getConnectedName();
            nameText.setText(name);
        }
    }

    /**
     * Redraws three areas from DeviceState: version and update marker, calibration entry, and
     * status notice. It runs on attach, after each handled update payload and on every DeviceState
     * event.
     */
    public void refreshStatus() {
        // A part1Level of 127 means no version is known and hides the version text. Otherwise it
        // reads "1.red.alpha", for example "1.13.10". While the version is hidden, the update
        // indicators keep their last visibility.
        if (deviceState.part1Level != 127) {
            versionText.setVisibility(View.VISIBLE);
            versionText.setText(new StringBuilder().append("1").append(".").append(deviceState.part1Level)
                    .append(".").append(deviceState.part4Level).toString());
            // check update
            if (getUpdateFirmNum() != 0) {
                updateIcon.setVisibility(View.VISIBLE);
                updateLabel.setVisibility(View.VISIBLE);
            } else {
                updateIcon.setVisibility(View.GONE);
                updateLabel.setVisibility(View.GONE);
            }
        } else {
            versionText.setVisibility(View.GONE);
        }

        // Device kinds 1 to 4 of the listed camera families support calibration.
        String name = CameraCommander.getInstance().getConnectedName().toLowerCase();
        if ((name.startsWith("hi") || name.startsWith("capture")
                || name.startsWith("mty-8009") || name.startsWith("cm9") || name.startsWith("cm8"))) {
            if (deviceState.deviceKind == 1 || deviceState.deviceKind == 2
                    || deviceState.deviceKind == 3 || deviceState.deviceKind == 4) {
                calibrateLayout.setVisibility(View.VISIBLE);
                // A revision of 0 counts as unknown: the count text keeps its earlier value and
                // the warning stays hidden. For example, revision 3 with latestRevision 5 shows
                // "3" and the warning.
                if (deviceState.revision != 0) {
                    countText.setText(String.valueOf(deviceState.revision));
                }
                if (deviceState.revision != 0 && deviceState.revision < CameraCommander.latestRevision) {
                    warnView.setVisibility(View.VISIBLE);
                    warnIcon.setVisibility(View.VISIBLE);
                } else {
                    warnView.setVisibility(View.GONE);
                    warnIcon.setVisibility(View.GONE);
                }
            } else {
                calibrateLayout.setVisibility(View.GONE);
            }
        } else {
            calibrateLayout.setVisibility(View.GONE);
        }

        // The notice needs one of the three CaptureSettings flags and a non-null statusText;
        // otherwise it is hidden.
        if (CaptureSettings.hasDebugPanel() || CaptureSettings.hasStatusNotice() || CaptureSettings.hasExtendedStatus()) {
            if (deviceState.statusText != null) {
                noticeLayout.setVisibility(View.VISIBLE);
                noticeText.setText(deviceState.statusText);
            } else {
                noticeLayout.setVisibility(View.GONE);
            }
        } else {
            noticeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow. EventBus rejects registering the
        // same subscriber twice, so the pair must stay balanced.
        EventBus.getDefault().register(this);
        attached = true;

        // Settings are filled before the listeners are bound, so restoring saved indexes goes
        // through no listener set here.
        populateSettings();
        bindSpinnerListeners();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opens the photo dialog only while connected, then posts FOCUS so this view and other
        // subscribers collapse their spinners.
        if (id == ViewIds.photo_item) {
            if (checkConnected()) {
                photoDialog = new RotateHintFragment();
                photoDialog.show(activity.getSupportFragmentManager(), null);
                EventBus.getDefault().post(ViewAction.FOCUS);
            }
        } else if (id == ViewIds.background_item) {
            // Does nothing while PingContainerView reports a connection. Otherwise it opens the
            // background dialog turned to the current screen angle.
            if (PingContainerView.connected) {
                return;
            }
            TkBackgroundDialog tk = new TkBackgroundDialog();
            tk.setRotation(BaseCameraActivity.screenRotation - 90);
            tk.show(activity.getFragmentManager(), "tag");
            EventBus.getDefault().post(ViewAction.FOCUS);
        } else if (id == ViewIds.firmware_item) {
            // Acts only when DeviceState is ready and some part is out of date. The confirmed
            // frame carries a per-kind first byte and the part id from getUpdateFirmNum.
            if (deviceState.ready) {
                final byte firmNum = getUpdateFirmNum();
                if (firmNum != 0) {
                    final MessageDialogFragment dialog = new MessageDialogFragment();
                    dialog.show(activity.getSupportFragmentManager(), "");
                    dialog.setButton(getContext().getString(StringIds.confirm_update),
                            getContext().getString(StringIds.ok), new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Kinds outside 0 to 4 send no frame, yet the pending
                                    // indicator below is still shown.
                                    if (deviceState.deviceKind == 0) {
                                        PacketBuilder.sendStatusFrame((byte) -87, firmNum);
                                    } else if (deviceState.deviceKind == 1) {
                                        PacketBuilder.sendStatusFrame((byte) -88, firmNum);
                                    } else if (deviceState.deviceKind == 2) {
                                        PacketBuilder.sendStatusFrame((byte) -85, firmNum);
                                    } else if (deviceState.deviceKind == 3) {
                                        PacketBuilder.sendStatusFrame((byte) -84, firmNum);
                                    } else if (deviceState.deviceKind == 4) {
                                        PacketBuilder.sendStatusFrame((byte) -83, firmNum);
                                    }
                                    pendingView.setVisibility(View.VISIBLE);
                                }
                            });
                }
            }
        } else if (id == ViewIds.calibrate_layout) {
            // Only kind 2 with a known revision below latestRevision reacts. The entry is visible
            // for kinds 1 to 4, but a click on the other kinds does nothing.
            if (deviceState.deviceKind == 2 && deviceState.revision != 0 && deviceState.revision < CameraCommander.latestRevision) {
                final MessageDialogFragment dialog = new MessageDialogFragment();
                dialog.show(activity.getSupportFragmentManager(), "");
                dialog.setButton(getContext().getString(StringIds.confirm_update),
                        getContext().getString(StringIds.ok), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final SeekBarDialog seekBar = new SeekBarDialog(activity);
                                seekBar.show();
                                // The progress callback is not assumed to run on the main thread,
                                // so each update hops to it before touching the dialog or text.
                                CameraCommander.getInstance().requestMtu(new CameraCommander.ProgressListener() {

                                    @Override
                                    public void onProgress(int progress) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                seekBar.setProgress(progress);
                                                // Finishing needs exactly 100. It stops the
                                                // transfer, swaps the bar for a finished dialog and
                                                // records latestRevision in the shared state; the
                                                // warning views stay as they are until refreshStatus
                                                // runs again.
                                                if (progress == 100) {
                                                    CameraCommander.getInstance().stopOta();
                                                    seekBar.dismiss();
                                                    MessageDialogFragment dialog = new MessageDialogFragment();
                                                    dialog.show(activity.getSupportFragmentManager(), "");
                                                    dialog.setButton(
                                                            getContext().getString(StringIds.update_finished),
                                                            getContext().getString(StringIds.ok), null);
                                                    deviceState.revision = CameraCommander.latestRevision;
                                                    countText.setText(String.valueOf(deviceState.revision));
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
            }
        } else if (id == ViewIds.name_item) {
            // Repeated quick taps open the hidden settings panel.
            long currentTime = System.currentTimeMillis();
            // Example: taps at 0, 400, 800, 1200 and 1600 ms set the countdown to 4, 3, 2, 1 and
            // then 0, which opens a panel. Further quick taps drive it negative and open nothing
            // until a slow tap resets it.
            if (currentTime - lastClickTime < 1000) {
                tapCountdown--;
                if (tapCountdown == 0) {
                    // Only one panel opens: debug if enabled, else gimbal if enabled, else the
                    // fallback panel.
                    if (CaptureSettings.hasDebugPanel()) {
                        debugDialog = new SettingsPanelFragmentB();
                        debugDialog.show(activity.getSupportFragmentManager(), "");
                    } else if (CaptureSettings.hasGimbalPanel()) {
                        gimbalDialog = new SettingsPanelFragmentC();
                        gimbalDialog.show(activity.getSupportFragmentManager(), "");
                    } else {
                        fallbackDialog = new SettingsPanelFragmentA();
                        fallbackDialog.show(activity.getSupportFragmentManager(), "");
                    }
                }
            } else {
                tapCountdown = 4;
            }
            lastClickTime = currentTime;
        } else if (id == ViewIds.camera_item) {
            openStillCamera();
        } else if (id == ViewIds.exit_item) {
            // Result code 7788 lets the calling screen tell an exit from this entry apart from
            // other finishes.
            activity.setResult(7788);
            activity.finish();
        } else if (id == ViewIds.ble_item) {
            // When a remote is linked, confirming the dialog disconnects it and overwrites the
            // saved last address with an empty string.
            if (BleManager.getInstance().isConnected()) {
                final MessageDialogFragment dialog = new MessageDialogFragment();
                dialog.show(activity.getSupportFragmentManager(), "");
                dialog.setButton(getContext().getString(StringIds.disconnect_prompt),
                        getContext().getString(StringIds.disconnect), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BleManager.getInstance().disconnect();
                                BleSettings.getInstance().saveLastAddress("");
                                dialog.dismiss();
                            }
                        });
            } else {
                // With AppUtils enabled, kind 1 needs part1Level of at least 13 and part4Level of
                // at least 10 before the BLE panel opens. Kind 0 below needs 12 and 9. The branch
                // returns even when firmNum is 0, so the panel stays closed.
                if (AppUtils.getInstance().isEnabled() && DeviceState.instance.deviceKind == 1 && (DeviceState.instance.part1Level < 13 || DeviceState.instance.part4Level < 10)) {
                    // firmNum names the part to flash first; the confirmed frame uses the kind 1
                    // byte here, since this branch only runs for kind 1.
                    final byte firmNum = getUpdateFirmNum();
                    if (firmNum != 0) {
                        final MessageDialogFragment dialog = new MessageDialogFragment();
                        dialog.show(activity.getSupportFragmentManager(), "");
                        dialog.setButton(getContext().getString(StringIds.update_required),
                                getContext().getString(StringIds.ok), new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (deviceState.deviceKind == 0) {
                                            PacketBuilder.sendStatusFrame(
                                                    (byte) -87, firmNum);
                                        } else if (deviceState.deviceKind == 1) {
                                            PacketBuilder.sendStatusFrame(
                                                    (byte) -88, firmNum);
                                        }
                                        pendingView.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                    return;
                } else if (AppUtils.getInstance().isEnabled() && DeviceState.instance.deviceKind == 0 && (DeviceState.instance.part1Level < 12 || DeviceState.instance.part4Level < 9)) {
                    // Same gate for kind 0 with its lower thresholds. For example, part1Level 11
                    // with part4Level 9 still blocks the panel.
                    final byte firmNum = getUpdateFirmNum();
                    if (firmNum != 0) {
                        final MessageDialogFragment dialog = new MessageDialogFragment();
                        dialog.show(activity.getSupportFragmentManager(), "");
                        dialog.setButton(getContext().getString(StringIds.update_required),
                                getContext().getString(StringIds.ok), new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (deviceState.deviceKind == 0) {
                                            PacketBuilder.sendStatusFrame(
                                                    (byte) -87, firmNum);
                                        } else if (deviceState.deviceKind == 1) {
                                            PacketBuilder.sendStatusFrame(
                                                    (byte) -88, firmNum);
                                        }
                                        pendingView.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                    return;
                }
                // A bonded remote that is already linked is reconnected; the remote list opens on a
                // false result while the fragment reports false from isAdded().
                BleSettings.getInstance().reconnectBonded(new BleSettings.ResultCallback() {
                    @Override
                    public void onResult(boolean isUpgrading) {
                        if (!isUpgrading) {
                            BleControlFragment fragment = BleControlFragment.getInstance();
                            if (!fragment.isAdded()) {
                                fragment.show(activity.getSupportFragmentManager(), "");
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops event delivery while off screen; event handlers write to views and show dialogs,
        // which need an attached view.
        EventBus.getDefault().unregister(this);
        attached = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CameraCommander.BleConnectionState cs) {
        switch (cs) {
            case BLE_DEVICE_CONNECTED:
                updateNameText();
                break;
            default:
                break;
        }
        updatePiVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceState deviceState) {
        // Views may not be inflated yet.
        if (versionText != null) {
            refreshStatus();
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ViewAction action) {
        // FOCUS and FOCUS_LOCK both just collapse the spinners.
        switch (action) {
            case FOCUS:
                refreshSpinners();
                break;
            case FOCUS_LOCK:
                refreshSpinners();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Payload payload) {
        if (payload.data == null) {
            return;
        }

        byte data[] = payload.data;
        switch (data[8]) {
            case 50:
                long currentTime = System.currentTimeMillis();
                // Math.abs means a status-50 payload is also dropped when the clock has moved back
                // by less than a second. Dropped payloads leave lastEventTime unchanged.
                if (Math.abs(currentTime - lastEventTime) < 1000) {
                    return;
                }
                if (deviceState.deviceKind == 0) {
                    // Each case copies the part's stored version into its level, so
                    // getUpdateFirmNum stops asking for that part. Example: kind 0, stored
                    // version_1 14 and part1Level 13; byte 6 of 97 sets the level to 14, and the
                    // next part checked is part 4.
                    switch (data[6]) {
                        case 97:
                            deviceState.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_1", 0);
                            break;
                        case 98:
                            deviceState.part2Level = PrefStore.getInt(getContext(), "key_gimbal_version_2", 0);
                            break;
                        case 99:
                            deviceState.part3Level = PrefStore.getInt(getContext(), "key_gimbal_version_3", 0);
                            break;
                        case 100:
                            deviceState.part4Level = PrefStore.getInt(getContext(), "key_gimbal_version_4", 0);
                            break;
                        case 80:
                            deviceState.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_1", 0);
                            break;
                        case 84:
                            deviceState.part4Level = PrefStore.getInt(getContext(), "key_gimbal_version_4", 0);
                            break;

                        default:
                            break;
                    }
                } else if (deviceState.deviceKind == 1) {
                    switch (data[6]) {
                        // Ids 96, 97 and 89 all reload the first part for kind 1.
                        case 96:
                        case 97:
                            deviceState.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_pi_1", 0);
                            break;
                        case 98:
                            deviceState.part2Level = PrefStore.getInt(getContext(), "key_gimbal_version_pi_2", 0);
                            break;
                        case 99:
                            deviceState.part3Level = PrefStore.getInt(getContext(), "key_gimbal_version_pi_3", 0);
                            break;
                        case 100:
                            deviceState.part4Level = PrefStore.getInt(getContext(), "key_gimbal_version_pi_4", 0);
                            break;
                        case 89:
                            deviceState.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_pi_1", 0);
                            break;

                        default:
                            break;
                    }
                } else if (deviceState.deviceKind == 2) {
                    switch (data[6]) {
                        case 80:
                            deviceState.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_c05_1", 0);
                            break;
                        // 'Q' is 81 and picks the alternate first-part key, matching the key
                        // getUpdateFirmNum chooses when part1Id is 'Q'.
                        case 'Q':
                            deviceState.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_c05_1_puran", 0);
                            break;
                        case 84:
                            deviceState.part4Level = PrefStore.getInt(getContext(), "key_gimbal_version_c05_4", 0);
                            break;
                        case 85:
                            deviceState.part4Level = PrefStore.getInt(getContext(), "key_gimbal_version_c05_4_4g", 0);
                            break;
                        default:
                            break;
                    }
                } else if (deviceState.deviceKind == 3) {
                    switch (data[6]) {
                        case 81:
                            deviceState.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_c04_1", 0);
                            break;
                        case 86:
                            deviceState.part4Level = PrefStore.getInt(getContext(), "key_gimbal_version_c04_4", 0);
                            break;
                        default:
                            break;
                    }
                } else if (deviceState.deviceKind == 4) {
                    switch (data[6]) {
                        case 81:
                            deviceState.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_c09_1", 0);
                            break;
                        case 86:
                            deviceState.part4Level = PrefStore.getInt(getContext(), "key_gimbal_version_c09_4", 0);
                            break;
                        default:
                            break;
                    }
                }

                // Recomputed after the reload, so it names the next part still behind, or 0 when
                // all are current.
                final byte firmNum = getUpdateFirmNum();

                if (firmNum == 0) {
                    // When nothing is left, the completion frame goes out a second later on the
                    // main thread and the finished dialog appears now; versionText only serves as
                    // the Handler for the delay.
                    versionText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PacketBuilder.sendUpdateDone(data[2]);
                        }
                    }, 1000);
                    MessageDialogFragment dialog = new MessageDialogFragment();
                    dialog.show(activity.getSupportFragmentManager(), "");
                    dialog.setButton(getContext().getString(StringIds.update_finished),
                            getContext().getString(StringIds.ok), null);
                } else {
                    versionText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Otherwise the next part is requested with the same echoed byte 2, so
                            // a device behind on both parts receives two request rounds.
                            PacketBuilder.sendStatusFrame(data[2], firmNum);
                        }
                    }, 1000);
                }
                // Redraws the version and update marker from the new levels. Only handled
                // status-50 payloads advance lastEventTime.
                refreshStatus();
                lastEventTime = currentTime;
                break;
            case 48:
                // Status 48 only hides the pending indicator; the other entries are not touched.
                pendingView.setVisibility(View.GONE);
                break;
            case 51:
                // Status 51 shows the failure dialog but leaves pendingView visible.
                MessageDialogFragment dialog = new MessageDialogFragment();
                dialog.show(activity.getSupportFragmentManager(), "");
                dialog.setButton(getContext().getString(StringIds.update_failed),
                        getContext().getString(StringIds.ok), null);
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommandMessage message) {
        if (message.action == CameraAction.MESSAGE_TIP) {
            Object payload = message.payload;
            // Only MESSAGE_TIP messages are read. The payload is cast to a byte array, and a value
            // of 1 in byte 5 hides the pending indicator.
            if (payload != null && ((byte[]) payload)[5] == 1) {
                pendingView.setVisibility(View.GONE);
            }
        }
    }

    public final void bindActivity(Context context) {
        // Called from the constructor, so activity is set before any other method here runs.
        activity = (CameraControlActivity) context;
    }
}
