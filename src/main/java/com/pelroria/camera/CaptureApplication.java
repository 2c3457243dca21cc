/*
 * Sets up the process when it starts. The application stores itself in a static field and runs a
 * fixed sequence of connection, SDK, analytics, file and BLE setup. It then queues a background
 * copy of bundled audio assets and finally initializes image stitching. As a MessageListener it
 * receives log messages and discards them.
 */
package com.pelroria.camera;

import app.util.BackgroundExecutor;
import app.util.DeviceUtils;
import app.util.FileUtils;

import android.app.Application;

import com.lerp.pano.ImagesStitch;

import app.conn.ConnectManager;

import app.playback.PlaybackRegistry;

import app.sdk.MessageListener;
import app.sdk.SdkInitializer;

import app.prefs.AppHolder;

import gimbal.AppUtils;

import app.analytics.AnalyticsManager;

import app.bootstrap.BootstrapHelper;

import remote.BleManager;

import cap.playback.PlaybackCallback;

public class CaptureApplication extends Application implements MessageListener {

    /**
     * This field is assigned in onCreate before initSdks runs, so it stays null until the
     * Application object has been created.
     */
    public static CaptureApplication instance;

    public void initSdks(){
        // Each context or setup call here comes before the getInstance() call that uses it. The
        // same ordering holds for AppUtils and BleManager below.
        ConnectManager.setContext(this);
        ConnectManager.getInstance().refresh();
        AppUtils.setup(this);
        PlaybackRegistry.register(new PlaybackCallback());
        SdkInitializer.init(this);
        AppUtils.getInstance().start();
        AnalyticsManager.getInstance().init(this);
        BootstrapHelper.start(this);
        FileUtils.initAppFilesDir(this);
        BleManager.init(this);
        BleManager.getInstance().connect();
        // Records, from the device utility, whether this build is debuggable, in a static flag
        // shared through AppHolder.
        AppHolder.debuggable = DeviceUtils.isDebuggable(this);

        // This call only queues work on BackgroundExecutor, so ImagesStitch.init runs without
        // waiting for the audio files to be copied.
        copyAudioAssets();

        ImagesStitch.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before initSdks, so code reached during startup can already read it.
        instance = this;
        initSdks();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLog(String s) {
    }

    public final void copyAudioAssets() {
        // The eleven copies run one after another on the executor thread, off the main thread.
        // Each one uses the application context rather than an activity.
        BackgroundExecutor.executor.execute(new Runnable() {
            @Override
            public void run() {
                FileUtils.copyAssetIfAbsent(getApplicationContext(), "jiezou.aac");
                FileUtils.copyAssetIfAbsent(getApplicationContext(), "shishang.aac");
                FileUtils.copyAssetIfAbsent(getApplicationContext(), "qiche.aac");
                FileUtils.copyAssetIfAbsent(getApplicationContext(), "donggan.aac");
                FileUtils.copyAssetIfAbsent(getApplicationContext(), "donggan2.aac");
                FileUtils.copyAssetIfAbsent(getApplicationContext(), "langman.aac");
                FileUtils.copyAssetIfAbsent(getApplicationContext(), "anjing.aac");
                FileUtils.copyAssetIfAbsent(getApplicationContext(), "jueshi.aac");
                FileUtils.copyAssetIfAbsent(getApplicationContext(), "daomeng.aac");
                FileUtils.copyAssetIfAbsent(getApplicationContext(), "gongyuan.aac");
                FileUtils.copyAssetIfAbsent(getApplicationContext(), "shuwu.aac");
            }
        });
    }
}
