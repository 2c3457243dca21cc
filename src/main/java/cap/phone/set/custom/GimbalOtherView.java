/*
 * Runs the gimbal settings panel, which shows the gimbal firmware version and drives a
 * part-by-part firmware update. It shares the DeviceState singleton as gimbalInfo. Attach reads it
 * to decide whether the update row appears, getUpdateFirmNum compares its part levels with offline
 * versions kept in PrefStore, and the Payload handler writes reloaded levels back into it. An
 * update starts from the second action of the dialog on the update row, which sends the first part
 * number. Each later reply with key 50 reloads a level and then either sends the next part after
 * one second or ends with a done dialog. The remaining buttons post mode and shortcut events or
 * open dialogs, and rotation events reshape the panel.
 */
package cap.phone.set.custom;

import app.util.ConfigChangedEvent;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cap.device.common.view.set.view.CAPStageViewCompat;
import cap.phone.orientation.CAPOrientationManager;
import cap.phone.preview.CAPLPPreviewActivity;
import cap.phone.preview.PreviewConfig;
import cap.publics.CAPUI.TkBackgroundDialog;
import cap.publics.dialog.TrimDialog;

import app.conn.ConnectManager;

import message.MessageUtils;

import app.res.Attr;
import app.res.DimenRes;
import app.res.ResourceIds;

import geometry.RotationUtils;

import prefs.PrefStore;

import org.greenrobot.eventbus.ThreadMode;

import shortcut.ShortcutButton;
import shortcut.ShortcutState;

import event.ShortcutEvent;

import mode.ModeSwitchEvent;

import dialog.AlertDialogBuilder;

import app.settings.DeviceState;
import app.settings.PacketBuilder;
import app.settings.Payload;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GimbalOtherView extends ScrollView implements CAPStageViewCompat.StageView, View.OnClickListener {

    public int longSide;
    public int shortSide;
    public TextView versionText;
    /**
     * Time the last key-50 reply was acted on. It starts at 0, so the first reply always passes
     * the one-second throttle.
     */
    public long lastUpdateTime;
    /**
     * Set to DeviceState.instance in onAttachedToWindow before the view subscribes. The payload
     * handler writes reloaded part levels into this shared object, so other holders of the
     * instance see them too.
     */
    public DeviceState gimbalInfo;

    public LinearLayout contentLayout;
    /**
     * Shown as soon as an update command is sent, and hidden again by a Payload with key 48.
     */
    public View tipView;
    public int defaultWidth = getResources().getDimensionPixelOffset(DimenRes.settingPanelWidth);
    public Activity activity;

    public GimbalOtherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view must be inflated with an Activity context, or this cast throws
        // ClassCastException.
        activity = (Activity) context;
    }

    /**
     * Guard for actions that need a live link. When disconnected, it shows the not-connected
     * message itself and returns false, so callers simply skip their work.
     */
    public final boolean isGimbalConnected() {
        if (!ConnectManager.getInstance().isConnected()) {
            MessageUtils.showMessage(Attr.gimbalNotConnected);
            return false;
        }
        return true;
    }

    /**
     * Returns 97 when the stored offline version of the first part is above part1Level, else 100
     * when the stored fourth-part version is above part4Level, else 0. The first part always wins.
     * For example, stored 5 against part1Level 4 gives 97 whatever the fourth part holds, while 4
     * against 4 with 3 against part4Level 2 gives 100. Equal versions, missing prefs (read as 0)
     * and any deviceKind outside 0 to 4 all give 0.
     */
    public byte getUpdateFirmNum() {
        // Zero means no newer stored version; both callers check for non-zero before offering or
        // continuing an update.
        byte updateNum = 0;
        int offlineVersion1 = 0;
        int offlineVersion4 = 0;
        if (gimbalInfo.deviceKind == 0) {
            offlineVersion1 = PrefStore.getInt(getContext(), "key_gimbal_version_1", 0);
            offlineVersion4 = PrefStore.getInt(getContext(), "key_gimbal_version_4", 0);
            // Only parts 1 and 4 are compared, so a newer stored version for parts 2 or 3 never
            // starts an update.
            if (offlineVersion1 > gimbalInfo.part1Level) {
                updateNum = 97;
            } else if (offlineVersion4 > gimbalInfo.part4Level) {
                updateNum = 100;
            }
        } else if (gimbalInfo.deviceKind == 1) {
            offlineVersion1 = PrefStore.getInt(getContext(), "key_gimbal_version_pi_1", 0);
            offlineVersion4 = PrefStore.getInt(getContext(), "key_gimbal_version_pi_4", 0);
            if (offlineVersion1 > gimbalInfo.part1Level) {
                updateNum = 97;
            } else if (offlineVersion4 > gimbalInfo.part4Level) {
                updateNum = 100;
            }
        } else if (gimbalInfo.deviceKind == 2) {
            // For kind 2, part1Id and part4Id choose between two keys each. The payload handler
            // reloads levels from these same keys, so both places must stay in step.
            offlineVersion1 = gimbalInfo.part1Id == 81 ? PrefStore.getInt(getContext(), "key_gimbal_version_c05_1_puran", 0) : PrefStore.getInt(getContext(), "key_gimbal_version_c05_1", 0);
            offlineVersion4 = gimbalInfo.part4Id == 85 ? PrefStore.getInt(getContext(), "key_gimbal_version_c05_4_4g", 0) : PrefStore.getInt(getContext(), "key_gimbal_version_c05_4", 0);
            if (offlineVersion1 > gimbalInfo.part1Level) {
                updateNum = 97;
            } else if (offlineVersion4 > gimbalInfo.part4Level) {
                updateNum = 100;
            }
        } else if (gimbalInfo.deviceKind == 3) {
            offlineVersion1 = PrefStore.getInt(getContext(), "key_gimbal_version_c04_1", 0);
            offlineVersion4 = PrefStore.getInt(getContext(), "key_gimbal_version_c04_4", 0);
            if (offlineVersion1 > gimbalInfo.part1Level) {
                updateNum = 97;
            } else if (offlineVersion4 > gimbalInfo.part4Level) {
                updateNum = 100;
            }
        } else if (gimbalInfo.deviceKind == 4) {
            offlineVersion1 = PrefStore.getInt(getContext(), "key_gimbal_version_c09_1", 0);
            offlineVersion4 = PrefStore.getInt(getContext(), "key_gimbal_version_c09_4", 0);
            if (offlineVersion1 > gimbalInfo.part1Level) {
                updateNum = 97;
            } else if (offlineVersion4 > gimbalInfo.part4Level) {
                updateNum = 100;
            }
        }

        return updateNum;
    }

    public final void refreshVersionText() {
        // A part1Level of 0x7F hides the text. Otherwise it reads "1.<part1>.<part4>", so part 1
        // at 2 with part 4 at 15 shows "1.2.15".
        if (gimbalInfo.part1Level != 0x7F) {
            versionText.setVisibility(VISIBLE);
            versionText.setText(1 + "." + gimbalInfo.part1Level + "." + gimbalInfo.part4Level);
        } else {
            versionText.setVisibility(GONE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Extents at attach time, for example 400 by 1200 gives shortSide 400 and longSide 1200,
        // reused by the rotation handler.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        shortSide = Math.min(params.width, params.height);
        longSide = Math.max(params.width, params.height);

        contentLayout = findViewById(ResourceIds.idLowerL);

        tipView = findViewById(ResourceIds.idLowerZ3);
        // These four buttons always go to onClick; the update row joins them only when the gimbal
        // is ready.
        findViewById(ResourceIds.idLowerT3).setOnClickListener(this);

        findViewById(ResourceIds.idLowerN3).setOnClickListener(this);
        findViewById(ResourceIds.idLowerX3).setOnClickListener(this);
        findViewById(ResourceIds.idLowerG3).setOnClickListener(this);
        versionText = findViewById(ResourceIds.idLowerM3);

        View updateLayout = findViewById(ResourceIds.idUpperG2);
        gimbalInfo = DeviceState.instance;
        // The update row and its click handler exist only once the gimbal has reported ready. The
        // badge below reflects availability at attach time only.
        if (gimbalInfo.ready) {
            updateLayout.setVisibility(VISIBLE);
            updateLayout.setOnClickListener(this);
            refreshVersionText();
            if (getUpdateFirmNum() != 0) {
                findViewById(ResourceIds.idUpperU).setVisibility(VISIBLE);
            }
        } else {
            updateLayout.setVisibility(GONE);
        }
        // Registered last, after contentLayout, tipView, versionText and gimbalInfo are set,
        // because the handlers use each of them.
        EventBus.getDefault().register(this);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStageShow() {
    }

    @Override
    public void onStageHide() {
    }

    @Override
    public void onStageResume() {
    }

    @Override
    public void onStagePause() {
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Gyro and trim first require a connection; help below does not. All three unselect the
        // gimbal shortcut.
        if (i == ResourceIds.idLowerT3) {
            if (isGimbalConnected()) {
                EventBus.getDefault().post(new ModeSwitchEvent("TYPE_GYRO", null));
                EventBus.getDefault().post(new ShortcutEvent(ShortcutButton.BTN_SHOTCUT_GIMBAL, ShortcutState.v_unselected));
            }
        } else if (i == ResourceIds.idLowerN3) {
            if (isGimbalConnected()) {
                EventBus.getDefault().post(new ShortcutEvent(ShortcutButton.BTN_SHOTCUT_GIMBAL, ShortcutState.v_unselected));
                TrimDialog dialog = new TrimDialog();
                dialog.show(activity.getFragmentManager(), "");
            }
        } else if (i == ResourceIds.idLowerX3) {
            EventBus.getDefault().post(new ModeSwitchEvent("TYPE_HELP", null));
            EventBus.getDefault().post(new ShortcutEvent(ShortcutButton.BTN_SHOTCUT_GIMBAL, ShortcutState.v_unselected));
        } else if (i == ResourceIds.idUpperG2) {
            // Computed at tap time and captured by the dialog listener, so the part sent is the
            // one found outdated when the dialog opened. With 0, the tap does nothing.
            final byte updateNum = getUpdateFirmNum();
            if (updateNum != 0) {
                AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
                builder.showDialog(getContext().getString(Attr.firmwareUpdateConfirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each kind from 0 to 4 sends its own leading byte, followed by the part
                        // number.
                        if (gimbalInfo.deviceKind == 0) {
                            PacketBuilder.sendStatusFrame((byte) -87, updateNum);
                        } else if (gimbalInfo.deviceKind == 1) {
                            PacketBuilder.sendStatusFrame((byte) -88, updateNum);
                        } else if (gimbalInfo.deviceKind == 2) {
                            PacketBuilder.sendStatusFrame((byte) -85, updateNum);
                        } else if (gimbalInfo.deviceKind == 3) {
                            PacketBuilder.sendStatusFrame((byte) -84, updateNum);
                        } else if (gimbalInfo.deviceKind == 4) {
                            PacketBuilder.sendStatusFrame((byte) -83, updateNum);
                        }

                        // The tip goes up as soon as the command is sent, before any reply
                        // arrives.
                        tipView.setVisibility(VISIBLE);
                    }
                });
            }
        } else if (i == ResourceIds.idLowerG3){
            // The dialog is rotated a quarter turn from the current orientation. For example,
            // orientation 90 gives 180 when not reversed and 0 when reversed.
            int rotation;
            if (CAPOrientationManager.getInstance().isReversed()) {
                rotation = CAPOrientationManager.getInstance().getOrientation() - 90;
            } else {
                rotation = CAPOrientationManager.getInstance().getOrientation() + 90;
            }
            TkBackgroundDialog tkBackgroundDialog = new TkBackgroundDialog();
            tkBackgroundDialog.setRotation(rotation);
            // Cast to the preview activity to reach its fragment manager; another host activity
            // would make the cast throw.
            tkBackgroundDialog.show(((CAPLPPreviewActivity)getContext()).getFragmentManager(), "tag");
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceState deviceState) {
        // The text is rebuilt from gimbalInfo, not from the posted object. The null check skips
        // the refresh while versionText has not been found.
        if (versionText != null) {
            refreshVersionText();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ConfigChangedEvent evt) {
        // At 90 or 270 degrees the panel is preview width by shortSide, with content at the fixed
        // panel height. Otherwise it is defaultWidth by longSide, with content at MATCH_PARENT
        // (-1).
        float rotation = RotationUtils.normalizeAngle(evt.getRotation());
        if (rotation == 90 || rotation == 270) {
            contentLayout.setLayoutParams(new FrameLayout.LayoutParams(PreviewConfig.width, getResources().getDimensionPixelOffset(DimenRes.settingPanelHeight)));
            setLayoutParams(new FrameLayout.LayoutParams(PreviewConfig.width, shortSide));
        } else {
            setLayoutParams(new FrameLayout.LayoutParams(defaultWidth, longSide));
            contentLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Payload payload) {
        // A non-null array needs at least nine bytes: byte 8 is the key, byte 6 the sub-opcode,
        // and byte 2 is passed as the first argument of the follow-up sends.
        byte[] packets = payload.data;
        if (packets == null) {
            return;
        }

        byte key = packets[8];  // get key
        switch (key) {
            case 50: {
                long nowTime = System.currentTimeMillis();
                // Replies within 1000 ms of the last handled one are ignored entirely, including
                // any follow-up send. Math.abs keeps the gap positive if the clock has moved
                // backwards.
                if (Math.abs(nowTime - lastUpdateTime) >= 1000) {
                    // Only the sub-opcodes listed for each kind reload a level. Any other
                    // sub-opcode leaves every level untouched before the check below.
                    if (gimbalInfo.deviceKind == 0) {
                        byte subOpcode = packets[6];
                        switch (subOpcode) {
                            case 'a':
                                gimbalInfo.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_1", 0);
                                break;
                            case 'P':
                                gimbalInfo.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_1", 0);
                                break;
                            case 'b':
                                // Parts 2 and 3 are reloaded for kinds 0 and 1, but neither
                                // getUpdateFirmNum nor refreshVersionText reads them.
                                gimbalInfo.part2Level = PrefStore.getInt(getContext(), "key_gimbal_version_2", 0);
                                break;
                            case 'c':
                                gimbalInfo.part3Level = PrefStore.getInt(getContext(), "key_gimbal_version_3", 0);
                                break;
                            case 'd':
                                gimbalInfo.part4Level = PrefStore.getInt(getContext(), "key_gimbal_version_4", 0);
                                break;
                            case 'T':
                                gimbalInfo.part4Level = PrefStore.getInt(getContext(), "key_gimbal_version_4", 0);
                                break;

                        }
                    } else if (gimbalInfo.deviceKind == 1) {
                        byte subOpcode = packets[6];
                        switch (subOpcode) {
                            case '`':
                                gimbalInfo.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_pi_1", 0);
                                break;
                            case 'a':
                                gimbalInfo.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_pi_1", 0);
                                break;
                            case 'Y':
                                gimbalInfo.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_pi_1", 0);
                                break;
                            case 'b':
                                gimbalInfo.part2Level = PrefStore.getInt(getContext(), "key_gimbal_version_pi_2", 0);
                                break;
                            case 'c':
                                gimbalInfo.part3Level = PrefStore.getInt(getContext(), "key_gimbal_version_pi_3", 0);
                                break;
                            case 'd':
                                gimbalInfo.part4Level = PrefStore.getInt(getContext(), "key_gimbal_version_pi_4", 0);
                                break;

                        }
                    } else if (gimbalInfo.deviceKind == 2) {
                        byte subOpcode = packets[6];
                        switch (subOpcode) {
                            case 'P':
                                gimbalInfo.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_c05_1", 0);
                                break;
                            case 'Q':
                                gimbalInfo.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_c05_1_puran", 0);
                                break;
                            case 'T':
                                gimbalInfo.part4Level = PrefStore.getInt(getContext(), "key_gimbal_version_c05_4", 0);
                                break;
                            case 'U':
                                gimbalInfo.part4Level = PrefStore.getInt(getContext(), "key_gimbal_version_c05_4_4g", 0);
                                break;
                        }
                    } else if (gimbalInfo.deviceKind == 3) {
                        byte subOpcode = packets[6];
                        switch (subOpcode) {
                            case 'Q':
                                gimbalInfo.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_c04_1", 0);
                                break;
                            case 'V':
                                gimbalInfo.part4Level = PrefStore.getInt(getContext(), "key_gimbal_version_c04_4", 0);
                                break;
                        }
                    } else if (gimbalInfo.deviceKind == 4) {
                        byte subOpcode = packets[6];
                        switch (subOpcode) {
                            case 'Q':
                                gimbalInfo.part1Level = PrefStore.getInt(getContext(), "key_gimbal_version_c09_1", 0);
                                break;
                            case 'V':
                                gimbalInfo.part4Level = PrefStore.getInt(getContext(), "key_gimbal_version_c09_4", 0);
                                break;
                        }
                    }


                    // This chains the parts. With both outdated, the user's request sends 97. A
                    // reply that reloads part1Level then yields 100, which is sent 1 s later. A
                    // reply that reloads part4Level yields 0, which ends the sequence and shows
                    // the done dialog.
                    final byte updateNum = getUpdateFirmNum();
                    if (updateNum == 0) {
                        // Closing step: sends sequence A with byte 2 of the reply and shows the
                        // done dialog on the activity.
                        PacketBuilder.sendSequenceA(packets[2]);
                        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                        builder.showDialog(activity.getString(Attr.firmwareUpdateDone), null, null);
                    } else {
                        // The next send is posted through versionText, so it runs on the main
                        // thread after 1000 ms. It uses byte 2 of this reply as its leading byte,
                        // where the first send from the dialog used the kind-specific byte.
                        versionText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PacketBuilder.sendStatusFrame(packets[2], updateNum);
                            }
                        }, 1000);
                    }
                    refreshVersionText();
                    // Stamped only when a reply is handled, so throttled replies do not push the
                    // window forward.
                    lastUpdateTime = nowTime;
                }

                break;
            }
            // Key 51 only shows the notice dialog; levels, tip and throttle stay as they were.
            case 51: {
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.showDialog(activity.getString(Attr.firmwareUpdateNotice), null, null);

                break;
            }

            // Hides the tip that went up when the update command was sent.
            case 48: {
                tipView.setVisibility(GONE);
                break;
            }
        }
    }
}
