/*
 * Main screen with a bottom tab bar. In onCreate it chooses permission sets by storage mode and
 * API level, copies firmware assets in the background depending on the build channel, and builds
 * the tabs that swap fragments in one container. It also shows a privacy dialog until consent has
 * been stored. The permission arrays are static, so the choices made in onCreate are shared with
 * other code through getStoragePermissions and the location dialog. Certain child-activity result
 * codes open another screen after a short delay. onDestroy clears the static preview controller
 * that setupTabs installs.
 */
package com.pelroria.camera;

import app.util.DeviceUtils;
import app.util.FileUtils;
import app.util.MediaStoreHelper;
import app.util.PermissionChecker;
import app.util.BackgroundExecutor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.RadioGroup;

import cap.phone.preview.CAPLPPreviewActivity;
import cap.playback.CAPPlaybackFragment;
import cap.playback.PlaybackPreviewController;
import cap.playback.preview.CAPPlaybackPreviewFragment;

import com.dy.capture.google.R;

import base.BaseActivity;

import app.statusbar.StatusBarHelper;

import app.ui.PrivacyDialog;

import app.tutorial.DeviceFragment;
import app.tutorial.MoreFragment;
import app.tutorial.TutorialFragment;

import app.callback.PrivacyCallback;

import prefs.PrefStore;

import ble.gatt.CameraCommander;

/**
 * 首页界面
 *
 */
public class HomeActivity extends BaseActivity {

    /**
     * These are the default location permissions. onCreate replaces them with Bluetooth
     * permissions above API 30, and since the field is static the replacement lasts for the rest
     * of the process.
     */
    public static String[] runtimePermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    public static String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA
    };
    public static String[] audioPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
    };
    /**
     * Stays empty unless isLegacyStorage() holds when onCreate runs.
     */
    public static String[] storagePermissions = new String[0];
    public static int permissionRequestCode = 0x01;

    /**
     * Assigned in setupTabs. onActivityResult also uses it as the view that posts the delayed
     * launches.
     */
    public android.widget.RadioGroup tabGroup;
    /**
     * This is created after setupTabs returns, and the gallery branch reads it only when a tab is
     * tapped, by which point it is set.
     */
    public PermissionChecker permissionHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // When the check holds, the gallery tab asks for these two storage permissions before
        // opening.
        if (MediaStoreHelper.isLegacyStorage()) {
            storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        // Above API 30, the Bluetooth permissions replace the location ones.
        // showLocationPermissionDialog and needsLocationPermissions then work with this Bluetooth
        // set.
        if(Build.VERSION.SDK_INT > 30){
            runtimePermissions = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }
        StatusBarHelper.setStatusBarColor(this, Color.parseColor("#eeeeee"));
        // The channel decides the firmware copy. "firmwareTest" copies everything unconditionally,
        // "huawei" and "google" copy only the sets whose stored version is below a threshold, and
        // any other channel copies nothing here.
        String channel = DeviceUtils.getChannelName(this);
        if ("firmwareTest".equals(channel)) {
            copyFirmwareAssets();
        }else if ("huawei".equals(channel) || "google".equals(channel)) {
            copyFirmwareIfNeeded();
        }

        setupTabs();
        permissionHelper = new PermissionChecker(this);
        // The dialog appears only when SignInActivity.needsPrivacyConsent() is true and the stored
        // flag is false. Accepting stores true, so the dialog is not shown again. Declining
        // finishes the activity without storing anything, so the dialog comes back on the next
        // launch.
        boolean hasAccessed = PrefStore.getBoolean(this, "access_privacy", false);
        if(SignInActivity.needsPrivacyConsent() && !hasAccessed){
            PrivacyDialog dialog = new PrivacyDialog(this);
            dialog.showWithListener(new PrivacyCallback() {
                @Override
                public void onAccepted() {
                    PrefStore.putBoolean(HomeActivity.this,"access_privacy", true);
                }

                @Override
                public void onDeclined() {
                    finish();
                }
            });
        }
    }

    /**
     * 设置bottom导航相关
     */
    public final void setupTabs() {
        tabGroup = this.findViewById(R.id.radio_group);

        // Each fragment is created once per setupTabs call and reused on every switch to its tab.
        final DeviceFragment deviceFragment = new DeviceFragment();
        final MoreFragment moreFragment = new MoreFragment();
        final CAPPlaybackFragment playbackFragment = new CAPPlaybackFragment();
        playbackFragment.setEmbedded(true);
        // This sets a static controller shared with CAPPlaybackPreviewFragment. onDestroy sets it
        // back to null.
        CAPPlaybackPreviewFragment.previewController = new PlaybackPreviewController(playbackFragment, FileUtils.dcimCaptureDir);
        playbackFragment.setPreviewController(CAPPlaybackPreviewFragment.previewController);

        final TutorialFragment tutorialFragment = new TutorialFragment();

        // The devices tab content is shown first, before any tab has been tapped.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, deviceFragment).commit();

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            // The value is 0 until a tab switch has been handled, and the gallery refusal then
            // falls back to rb_devices.
            public int lastCheckedId;

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The handler only acts when the newly checked button is being pressed, as during
                // a user tap. A programmatic check() call, such as the one that reverts a refused
                // gallery tap, passes through without swapping fragments.
                if (radioGroup.findViewById(checkedId).isPressed()) {
                    switch (checkedId) {
                        case R.id.rb_devices:
                            getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, deviceFragment).commit();
                            break;
                        case R.id.rb_gallery:
                            // The gallery tab can be refused only where
                            // isLegacyStorage() holds. Otherwise it always opens.
                            if (MediaStoreHelper.isLegacyStorage()) {
                                PermissionChecker permissionHelper = HomeActivity.getPermissionHelper(HomeActivity.this);
                                if (permissionHelper.needsRequest(HomeActivity.getStoragePermissions())) {
                                    // For example, if the user is on More (lastCheckedId is
                                    // rb_more) and taps Gallery without storage permission, the
                                    // group is set back to rb_more. If no tab has been handled
                                    // yet, it goes back to rb_devices.
                                    radioGroup.check((lastCheckedId == 0) ? R.id.rb_devices : lastCheckedId);
                                    new AlertDialog.Builder(HomeActivity.this)
                                            .setMessage(HomeActivity.this.getString(R.string.permission_storage))
                                            .setNegativeButton(HomeActivity.this.getString(R.string.cancel), (dialogInterface, i) -> {
                                            })
                                            .setPositiveButton(HomeActivity.this.getString(R.string.ok), (dialogInterface, i) -> {
                                                // Opens the permission screen with request code 0
                                                // and the storage permission set chosen in onCreate.
                                                PermissionsActivity.start(HomeActivity.this, 0, HomeActivity.this.getString(R.string.permission_storage), HomeActivity.getStoragePermissions());
                                            }).show();
                                    // A refused tap is not recorded as the last tab.
                                    return;
                                }
                            }
                            getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, playbackFragment).commit();
                            break;
                        case R.id.rb_more:
                            getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, moreFragment).commit();
                            break;
                        case R.id.rb_tutorial:
                            getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, tutorialFragment).commit();
                            break;
                    }
                    // This is recorded after every handled switch, including an id that matches no
                    // case.
                    lastCheckedId = checkedId;
                }
            }
        });
    }

    public static PermissionChecker getPermissionHelper(HomeActivity activity) {
        // This returns the instance field as it stands, which is null if onCreate has not yet
        // created it.
        return activity.permissionHelper;
    }

    public static String[] getStoragePermissions() {
        return storagePermissions;
    }

    /**
     * Cancel only dismisses the dialog. OK opens the permission screen with runtimePermissions,
     * which holds either the location set or, above API 30, the Bluetooth set.
     */
    public void showLocationPermissionDialog() {
        new AlertDialog.Builder(HomeActivity.this)
                .setMessage(HomeActivity.this.getString(R.string.permission_location))
                .setNegativeButton(HomeActivity.this.getString(R.string.cancel),
                        (dialogInterface, i) -> onLocationCancel(dialogInterface, i))
                .setPositiveButton(HomeActivity.this.getString(R.string.ok),
                        (dialogInterface, i) -> onLocationConfirm(dialogInterface, i)).show();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The two result codes are checked whatever the requestCode was. Each one opens its screen
        // 500 ms later through tabGroup, with request code 55, the same code openPreview uses.
        if(resultCode == 6677) {
            tabGroup.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The class is looked up by name, so if it is absent the
                        // ClassNotFoundException is caught, only its stack trace is printed, and
                        // nothing opens.
                        Class cls = Class.forName("com.dy.capture.activity.CameraControlActivity");
                        startActivityForResult(new Intent(HomeActivity.this, cls), 55);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
        if(resultCode == 7788) {
            tabGroup.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class cls = Class.forName("cap.phone.preview.CAPLPPreviewActivity");
                        startActivityForResult(new Intent(HomeActivity.this, cls), 55);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
    }

    /**
     * Cancel has nothing to do beyond the dialog dismissing itself.
     */
    public static void onLocationCancel(DialogInterface du, int i) {
    }

    private void onLocationConfirm(DialogInterface dialog, int which) {
        PermissionsActivity.start(HomeActivity.this, 0, getString(R.string.permission_location), runtimePermissions);
    }

    public boolean needsLocationPermissions() {
        // Delegates to PermissionChecker with the current runtimePermissions, so above API 30 this
        // checks the Bluetooth set, not location.
        return permissionHelper.needsRequest(runtimePermissions);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the static reference to the controller built in setupTabs, which was given the
        // playback fragment.
        CAPPlaybackPreviewFragment.previewController = null;
    }

    /**
     * Copies every firmware file from the asset root with no version check, then stores 130 for
     * each version key. 130 is above every threshold in copyFirmwareIfNeeded, whose highest is 18,
     * so a later run of that method skips its gated copies.
     */
    public final void copyFirmwareAssets() {
        BackgroundExecutor.executor.execute(new Runnable() {
            @Override
            public void run() {
                FileUtils.copyAssetToFile(HomeActivity.this, "", "C2_F01.bin");
                FileUtils.copyAssetToFile(HomeActivity.this, "", "C2_F01_st.bin");
                FileUtils.copyAssetToFile(HomeActivity.this, "", "C2_F04.bin");
                FileUtils.copyAssetToFile(HomeActivity.this, "", "C2_F04_cs.bin");
                PrefStore.putInt(HomeActivity.this, "key_gimbal_version_1", 130 );
                PrefStore.putInt(HomeActivity.this,"key_gimbal_version_4", 130);

                FileUtils.copyAssetToFile(HomeActivity.this, "", "C3_F01.bin");
                FileUtils.copyAssetToFile(HomeActivity.this, "", "C3_F01_st.bin");
                FileUtils.copyAssetToFile(HomeActivity.this, "", "C3_F01_st_302.bin");
                FileUtils.copyAssetToFile(HomeActivity.this, "", "C3_F04.bin");
                PrefStore.putInt(HomeActivity.this,"key_gimbal_version_pi_1", 130 );
                PrefStore.putInt(HomeActivity.this,"key_gimbal_version_pi_4", 130);

                FileUtils.copyAssetToFile(HomeActivity.this, "", "C5_F01.bin");
                FileUtils.copyAssetToFile(HomeActivity.this, "", "C5_F01_puran.bin");
                FileUtils.copyAssetToFile(HomeActivity.this, "", "C5_F04.bin");
                FileUtils.copyAssetToFile(HomeActivity.this, "", "C5_F04_4g.bin");
                PrefStore.putInt(HomeActivity.this,"key_gimbal_version_c05_1", 130 );
                PrefStore.putInt(HomeActivity.this,"key_gimbal_version_c05_1_puran", 130 );
                PrefStore.putInt(HomeActivity.this,"key_gimbal_version_c05_4", 130);
                PrefStore.putInt(HomeActivity.this,"key_gimbal_version_c05_4_4g", 130);

                FileUtils.copyAssetToFile(HomeActivity.this, "", "C4_F01.bin");
                FileUtils.copyAssetToFile(HomeActivity.this, "", "C4_F04.bin");
                PrefStore.putInt(HomeActivity.this,"key_gimbal_version_c04_4", 130);
                PrefStore.putInt(HomeActivity.this, "key_gimbal_version_c04_1", 130 );

                FileUtils.copyAssetToFile(HomeActivity.this, "", "C9_F01.bin");
                FileUtils.copyAssetToFile(HomeActivity.this, "", "C9_F04.bin");
                PrefStore.putInt(HomeActivity.this, "key_gimbal_version_c09_4", 130 );
                PrefStore.putInt(HomeActivity.this, "key_gimbal_version_c09_1", 130 );

                // The BR8051 images and ble_control.bin are copied on every run, with no
                // stored-version check.
                FileUtils.copyAssetToFile(getApplicationContext(), "", "BR8051A01B_HARMONY.bin");
                FileUtils.copyAssetToFile(getApplicationContext(), "", "BR8051A01B_HARMONY_2s.bin");
                FileUtils.copyAssetToFile(getApplicationContext(), "", "BR8051A01B_HARMONY_5.bin");
                FileUtils.copyAssetToFile(getApplicationContext(), "", "BR8051A01B_5_HOGP.bin");
                FileUtils.copyAssetToFile(getApplicationContext(), "", "BR8051A01B_PI.bin");
                FileUtils.copyAssetToFile(getApplicationContext(), "", "BR8051A01B_PI_HOGP.bin");
                FileUtils.copyAssetToFile(getApplicationContext(), "", "BR8051A01B_5.bin");

                // Sets static version numbers on CameraCommander. copyFirmwareIfNeeded sets the
                // same values.
                CameraCommander.harmonyFirmwareVersion = 230414;
                CameraCommander.harmony2sFirmwareVersion = 230414;
                CameraCommander.harmony5FirmwareVersion = 231130;
                CameraCommander.hogp5FirmwareVersion = 250603;
                CameraCommander.piFirmwareVersion = 210929;
                CameraCommander.piHogpFirmwareVersion = 240925;
                CameraCommander.br5FirmwareVersion = 231204;
                FileUtils.copyAssetToFile(getApplicationContext(),"", "ble_control.bin");
            }
        });
    }

    /**
     * Each gated step compares a stored int, defaulting to 0 when absent, with a threshold. When
     * the stored value is lower, it copies the files from "firmware/" and stores the threshold.
     * For example, with key_gimbal_version_c05_4 at 12, the check 12 < 13 holds, so C5_F04.bin is
     * copied and 13 is stored. On the next launch 13 < 13 is false and the copy is skipped.
     */
    public final void copyFirmwareIfNeeded() {
        BackgroundExecutor.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (PrefStore.getInt(HomeActivity.this, "key_gimbal_version_1", 0) < 11) {
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C2_F01.bin");
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C2_F01_st.bin");
                    // The new version is written only after both copies have been called, so the
                    // two files and the key move forward together.
                    PrefStore.putInt(HomeActivity.this, "key_gimbal_version_1", 11);
                }
                if (PrefStore.getInt(HomeActivity.this, "key_gimbal_version_4", 0) < 8) {
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C2_F04.bin");
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C2_F04_cs.bin");
                    PrefStore.putInt(HomeActivity.this, "key_gimbal_version_4", 8);
                }

                if (PrefStore.getInt(HomeActivity.this, "key_gimbal_version_pi_1", 0) < 13) {
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C3_F01.bin");
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C3_F01_st.bin");
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C3_F01_st_302.bin");
                    PrefStore.putInt(HomeActivity.this, "key_gimbal_version_pi_1", 13);
                }
                if (PrefStore.getInt(HomeActivity.this, "key_gimbal_version_pi_4", 0) < 10) {
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C3_F04.bin");
                    PrefStore.putInt(HomeActivity.this, "key_gimbal_version_pi_4", 10);
                }

                if (PrefStore.getInt(HomeActivity.this, "key_gimbal_version_c05_1", 0) < 15) {
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C5_F01.bin");
                    PrefStore.putInt(HomeActivity.this, "key_gimbal_version_c05_1", 15);
                }
                if (PrefStore.getInt(HomeActivity.this, "key_gimbal_version_c05_1_puran", 0) < 16) {
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C5_F01_puran.bin");
                    PrefStore.putInt(HomeActivity.this, "key_gimbal_version_c05_1_puran", 16);
                }
                if (PrefStore.getInt(HomeActivity.this, "key_gimbal_version_c05_4", 0) < 13) {
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C5_F04.bin");
                    PrefStore.putInt(HomeActivity.this, "key_gimbal_version_c05_4", 13);
                }
                if (PrefStore.getInt(HomeActivity.this, "key_gimbal_version_c05_4_4g", 0) < 18) {
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C5_F04_4g.bin");
                    PrefStore.putInt(HomeActivity.this, "key_gimbal_version_c05_4_4g", 18);
                }

                if (PrefStore.getInt(HomeActivity.this, "key_gimbal_version_c04_1", 0) < 8) {
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C4_F01.bin");
                    PrefStore.putInt(HomeActivity.this, "key_gimbal_version_c04_1", 8);
                }
                if (PrefStore.getInt(HomeActivity.this, "key_gimbal_version_c04_4", 0) < 7) {
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C4_F04.bin");
                    PrefStore.putInt(HomeActivity.this, "key_gimbal_version_c04_4", 7);
                }

                if (PrefStore.getInt(HomeActivity.this, "key_gimbal_version_c09_1", 0) < 1) {
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C9_F01.bin");
                    PrefStore.putInt(HomeActivity.this, "key_gimbal_version_c09_1", 1);
                }
                if (PrefStore.getInt(HomeActivity.this, "key_gimbal_version_c09_4", 0) < 1) {
                    FileUtils.copyAssetToFile(HomeActivity.this, "firmware/", "C9_F04.bin");
                    PrefStore.putInt(HomeActivity.this, "key_gimbal_version_c09_4", 1);
                }

                // Unlike the gimbal files above, these are copied on every run from the asset
                // root, not from "firmware/".
                FileUtils.copyAssetToFile(getApplicationContext(), "", "BR8051A01B_HARMONY.bin");
                FileUtils.copyAssetToFile(getApplicationContext(), "", "BR8051A01B_HARMONY_2s.bin");
                FileUtils.copyAssetToFile(getApplicationContext(), "", "BR8051A01B_HARMONY_5.bin");
                FileUtils.copyAssetToFile(getApplicationContext(), "", "BR8051A01B_5_HOGP.bin");
                FileUtils.copyAssetToFile(getApplicationContext(), "", "BR8051A01B_PI.bin");
                FileUtils.copyAssetToFile(getApplicationContext(), "", "BR8051A01B_PI_HOGP.bin");
                FileUtils.copyAssetToFile(getApplicationContext(), "", "BR8051A01B_5.bin");

                CameraCommander.harmonyFirmwareVersion = 230414;
                CameraCommander.harmony2sFirmwareVersion = 230414;
                CameraCommander.harmony5FirmwareVersion = 231130;
                CameraCommander.hogp5FirmwareVersion = 250603;
                CameraCommander.piFirmwareVersion = 210929;
                CameraCommander.piHogpFirmwareVersion = 240925;
                CameraCommander.br5FirmwareVersion = 231204;
                FileUtils.copyAssetToFile(getApplicationContext(),"", "ble_control.bin");
            }
        });
    }

    /**
     * Uses request code 55, the same code as the delayed launches in onActivityResult.
     */
    public void openPreview() {
        startActivityForResult(new Intent(this, CAPLPPreviewActivity.class), 55);
    }
}
