/*
 * Shows a full-screen, non-cancelable picker of capture templates, with a looping bundled video
 * that previews the checked one. onCreateView uses the capture quality, the device kind and the
 * device brand to decide which template buttons show and which one starts checked. It then wires
 * three handlers: a selection change swaps the preview, confirm applies the template, and close
 * just leaves. For four template IDs that need higher device levels, confirm instead asks
 * computeUpdateCode whether a stored version is newer. If one is, it opens a prompt that sends a
 * status frame. setGimbalMode must be called before confirm is pressed.
 */
package app.dialog;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.VideoView;

import app.camera.CameraController;
import app.config.CaptureSettings;
import prefs.PrefStore;
import app.res.LabelRes;
import res.StringIds;
import app.res.ViewIds;
import app.settings.DeviceState;
import app.settings.PacketBuilder;
import app.ui2.BaseSettingsFragment;
import cap.publics.widget.MyRadioGroup;
import com.dy.capture.view.TemplateModeView;

public class GimbalModeDialog extends BaseSettingsFragment {

    public View rootView;
    /**
     * Receives setupTemplate on a direct confirm and is used without a null check, so it has to be
     * set through setGimbalMode first.
     */
    public CameraController gimbalMode;
    /**
     * Optional; it is called with a null view after the close button or the update prompt's
     * button, but not after a direct confirm.
     */
    public View.OnClickListener confirmListener;
    public VideoView videoView;

    /**
     * Assigned from DeviceState.instance in onCreateView, and computeUpdateCode and the prompt
     * handler read the kind and levels from it, so neither works before the view exists.
     */
    public DeviceState gimbalInfo;

    public void setGimbalMode(CameraController mode) { gimbalMode = mode; }
    public void setConfirmListener(View.OnClickListener listener) { confirmListener = listener; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public Size getDialogSize() {
        // Both sides are -1, the same value as MATCH_PARENT.
        return new Size(-1, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LabelRes.dialog_gimbal_mode, container, false);
        videoView = rootView.findViewById(ViewIds.video_view);

        MyRadioGroup modeGroup = rootView.findViewById(ViewIds.mode_radio_group);
        ScrollView settingScrollView = rootView.findViewById(ViewIds.mode_setting_scroll);
        RadioGroup picGroup = rootView.findViewById(ViewIds.mode_option_group);

        gimbalInfo = DeviceState.instance;
        // There are three exclusive layouts. Quality CAPTURE_Q hides 7 to 9, shows 12 and 13, and
        // starts on 12. Otherwise kind 1 shows 7, 9 and usually 8, and starts on 7. Any other case
        // hides 7 to 9 and starts on 0. Each branch calls playVideo itself because check() runs
        // before the change listener is attached, so nothing else plays the first clip.
        if (CaptureSettings.quality.equals(CaptureSettings.CaptureQuality.CAPTURE_Q)) {
            rootView.findViewById(ViewIds.rb_template_7).setVisibility(View.GONE);
            rootView.findViewById(ViewIds.rb_template_8).setVisibility(View.GONE);
            rootView.findViewById(ViewIds.rb_template_9).setVisibility(View.GONE);
            rootView.findViewById(ViewIds.rb_template_12).setVisibility(View.VISIBLE);
            rootView.findViewById(ViewIds.rb_template_13).setVisibility(View.VISIBLE);
            picGroup.check(ViewIds.rb_template_12);
            playVideo(CameraController.modeTemplates[12].first);
        } else if (DeviceState.instance.deviceKind == 1) {
            rootView.findViewById(ViewIds.rb_template_7).setVisibility(View.VISIBLE);
            rootView.findViewById(ViewIds.rb_template_9).setVisibility(View.VISIBLE);
            // toLowerCase makes the brand match case-insensitive, so template 8 is hidden for
            // either listed brand however it is capitalised.
            if (Build.BRAND.toLowerCase().equals("xiaomi") ||
                    Build.BRAND.toLowerCase().equals("redmi")) {
                rootView.findViewById(ViewIds.rb_template_8).setVisibility(View.GONE);
            } else {
                rootView.findViewById(ViewIds.rb_template_8).setVisibility(View.VISIBLE);
            }
            picGroup.check(ViewIds.rb_template_7);
            playVideo(CameraController.modeTemplates[7].first);
        } else {
            rootView.findViewById(ViewIds.rb_template_7).setVisibility(View.GONE);
            rootView.findViewById(ViewIds.rb_template_8).setVisibility(View.GONE);
            rootView.findViewById(ViewIds.rb_template_9).setVisibility(View.GONE);
            picGroup.check(ViewIds.rb_template_0);
            playVideo(CameraController.modeTemplates[0].first);
        }
        // Template 10 is hidden in every branch, though the change listener and the confirm checks
        // still handle its ID.
        rootView.findViewById(ViewIds.rb_template_10).setVisibility(View.GONE);

        picGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The settings item shares the group with the templates. Picking it swaps the
                // video for the settings scroll and stops playback, and any other pick brings the
                // video back.
                if (checkedId == ViewIds.rb_mode_settings) {
                    settingScrollView.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.GONE);
                    videoView.stopPlayback();
                } else {
                    settingScrollView.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);
                }

                // Each template button maps to the modeTemplates entry with the same number, whose
                // first element is the raw video resource. An ID with no branch here, such as the
                // settings item, leaves the video as it is.
                if (checkedId == ViewIds.rb_template_0) {
                    playVideo(CameraController.modeTemplates[0].first);
                } else if (checkedId == ViewIds.rb_template_1) {
                    playVideo(CameraController.modeTemplates[1].first);
                } else if (checkedId == ViewIds.rb_template_2) {
                    playVideo(CameraController.modeTemplates[2].first);
                } else if (checkedId == ViewIds.rb_template_3) {
                    playVideo(CameraController.modeTemplates[3].first);
                } else if (checkedId == ViewIds.rb_template_4) {
                    playVideo(CameraController.modeTemplates[4].first);
                } else if (checkedId == ViewIds.rb_template_5) {
                    playVideo(CameraController.modeTemplates[5].first);
                } else if (checkedId == ViewIds.rb_template_6) {
                    playVideo(CameraController.modeTemplates[6].first);
                } else if (checkedId == ViewIds.rb_template_7) {
                    playVideo(CameraController.modeTemplates[7].first);
                } else if (checkedId == ViewIds.rb_template_8) {
                    playVideo(CameraController.modeTemplates[8].first);
                } else if (checkedId == ViewIds.rb_template_9) {
                    playVideo(CameraController.modeTemplates[9].first);
                } else if (checkedId == ViewIds.rb_template_10) {
                    playVideo(CameraController.modeTemplates[10].first);
                } else if (checkedId == ViewIds.rb_template_12) {
                    playVideo(CameraController.modeTemplates[12].first);
                } else if (checkedId == ViewIds.rb_template_13) {
                    playVideo(CameraController.modeTemplates[13].first);
                }
            }
        });

        rootView.findViewById(ViewIds.mode_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the checked button's view ID, not a template index, and it is what
                // setupTemplate receives below.
                int checked = picGroup.getCheckedRadioButtonId();
                DeviceState current = DeviceState.instance;

                // True when the device is below the required levels: kind 1 needs part1Level 13 and
                // part4Level 10, and kind 0 needs 12 and 9. For example, kind 1 with part1Level 12
                // and part4Level 10 is below. Other kinds never are.
                boolean canPiFw = current.deviceKind == 1 && (current.part1Level < 13 || current.part4Level < 10);
                boolean canDefaultFw = current.deviceKind == 0 && (current.part1Level < 12 || current.part4Level < 9);

                // These modes need the device levels checked above; below them a prompt is shown instead
                if ((checked == ViewIds.rb_template_8 || checked == ViewIds.rb_template_7 || checked == ViewIds.rb_template_10 || checked == ViewIds.rb_template_9) && (canPiFw || canDefaultFw)) {
                    // The prompt's listener captures this code as the status frame's value; 0
                    // means no stored version is newer than the device.
                    byte uzone = computeUpdateCode();

                    if (uzone != 0) {
                        MessageDialogFragment dialog = new MessageDialogFragment();
                        dialog.show(getActivity().getSupportFragmentManager(), "");
                        dialog.setButton(
                                getContext().getString(StringIds.firmware_update_prompt),
                                getContext().getString(StringIds.firmware_update_button),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The frame's first byte is chosen by device kind: 0xa9
                                        // for kind 0 and 0xa8 for kind 1. Other kinds send nothing
                                        // but still close and notify.
                                        if (gimbalInfo.deviceKind == 0) {
                                            PacketBuilder.sendStatusFrame((byte) 0xa9, uzone);
                                        } else if (gimbalInfo.deviceKind == 1) {
                                            PacketBuilder.sendStatusFrame((byte) 0xa8, uzone);
                                        }
                                        TemplateModeView.sPaused = false;
                                        dismiss();
                                        if (confirmListener != null)
                                            confirmListener.onClick(null);
                                    }
                                }
                        );
                    }
                } else {
                    // Every button clears TemplateModeView.sPaused before dismiss().
                    TemplateModeView.sPaused = false;
                    // Applies the checked ID and closes without calling confirmListener.
                    gimbalMode.setupTemplate(checked);
                    dismiss();
                }
            }
        });

        rootView.findViewById(ViewIds.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts like the update prompt's button minus the status frame, so confirmListener
                // cannot tell the two apart.
                TemplateModeView.sPaused = false;
                dismiss();
                if (confirmListener != null)
                    confirmListener.onClick(null);
            }
        });

        return rootView;
    }

    /**
     * Compares the stored gimbal versions with the connected device's levels.
     * Returns 0x61 if the first stored version is newer, 0x64 if the fourth is, else 0.
     */
    public final byte computeUpdateCode() {
        // Each device kind reads its own pair of stored keys, which default to 0 when unset. The
        // first part is checked before the fourth, so stored 14 and 11 against levels 13 and 10
        // returns 0x61. A kind other than 0 or 1 returns 0.
        if (gimbalInfo.deviceKind == 0) {
            int gimVer1 = PrefStore.getInt(getContext(), "key_gimbal_version_1", 0);
            int gimVer4 = PrefStore.getInt(getContext(), "key_gimbal_version_4", 0);

            if (gimVer1 > gimbalInfo.part1Level) return 0x61;
            if (gimVer4 > gimbalInfo.part4Level) return 0x64;
        } else if (gimbalInfo.deviceKind == 1) {
            int gimVer1 = PrefStore.getInt(getContext(), "key_gimbal_version_pi_1", 0);
            int gimVer4 = PrefStore.getInt(getContext(), "key_gimbal_version_pi_4", 0);

            if (gimVer1 > gimbalInfo.part1Level) return 0x61;
            if (gimVer4 > gimbalInfo.part4Level) return 0x64;
        }
        return 0x0;
    }

    public final String buildVideoUri(int resId) {
        // Builds an android.resource URI from the package name and the numeric resource ID, a form
        // VideoView can open as a bundled raw file.
        return "android.resource://" + getContext().getPackageName() + "/" + resId;
    }

    public final void playVideo(int resId) {
        // Does nothing before onCreateView has set videoView. Stopping first drops the previous
        // clip. The completion listener restarts the view, so every clip loops, and VideoView
        // holds the start request until the new clip is prepared.
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.setVideoURI(Uri.parse(buildVideoUri(resId)));
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    videoView.start();
                }
            });
            videoView.start();
        }
    }

    @Override
    public void onDestroy() {
        // videoView comes from onCreateView; stopping it here ends playback when the fragment is
        // destroyed.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
