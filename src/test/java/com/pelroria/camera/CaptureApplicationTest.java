/*
 * Checks that application start-up copies each listed soundtrack asset into the files directory at
 * its full size, after waiting for the background executor.
 */
package com.pelroria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import app.util.BackgroundExecutor;

@RunWith(RobolectricTestRunner.class)
public class CaptureApplicationTest {

    @Test
    public void startCopiesTheSoundtracksIntoTheFilesDir() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CaptureApplication);
        // Waits up to 10 s for an empty task, so copy work queued on the executor at start-up gets
        // the chance to finish first.
        BackgroundExecutor.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        for (String name : new String[]{"jiezou.aac", "shishang.aac", "qiche.aac", "donggan.aac", "donggan2.aac",
                "langman.aac", "anjing.aac", "jueshi.aac", "daomeng.aac", "gongyuan.aac", "shuwu.aac"}) {
            try (InputStream asset = app.getAssets().open(name)) {
                // The asset's available() is taken as its size and must equal the copied file's
                // length; the file name is the failure message.
                assertEquals(name, asset.available(), new File(app.getFilesDir(), name).length());
            }
        }
    }
}
