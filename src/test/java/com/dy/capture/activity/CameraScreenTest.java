package com.dy.capture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.util.HostMediaStore;
import com.dy.capture.camera.HostCameras;
import com.dy.capture.camera.HostSession;
import com.dy.capture.camera.ShadowHostCameraDevice;
import prefs.PrefStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostCameraDevice.class)
public class CameraScreenTest {
    Application app;
    HostMediaStore mediaStore;
    ActivityController<CameraControlActivity> controller;
    CameraControlActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowHostCameraDevice.lastSession = null;
        HostCameras.install(app);
        mediaStore = Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PrefStore.putBoolean(app, "key_guide_home", true);
    }

    CameraControlActivity open() {
        controller = Robolectric.buildActivity(CameraControlActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void opensWithThePreview() throws Exception {
        open();
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.guideView.getVisibility());
        assertNotNull(activity.cameraView);
    }
}
