/*
 * Robolectric tests of the home screen: privacy consent, tab switching, tutorials, the gallery
 * with its photo preview, rotation, the storage permission on older SDKs, firmware copying and the
 * result codes of the camera screens. start builds HomeActivity into home and runs the main
 * looper; tap and shownTab then work on that activity. Consent is stored before each test, so only
 * the consent tests see the dialog.
 */
package com.pelroria.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.bumptech.glide.Glide;
import com.dy.capture.google.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import app.model.TutorialVideo;
import app.tutorial.DeviceFragment;
import app.tutorial.MoreFragment;
import app.ui.PrivacyDialog;
import app.util.BackgroundExecutor;
import app.util.FileUtils;
import ble.gatt.CameraCommander;
import cap.playback.CAPPlaybackFragment;
import cap.playback.CAPPlaybackMainActivity;
import cap.playback.preview.CAPPlaybackPreviewFragment;
import prefs.PrefStore;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Set by start, or by a test that builds its own controller; tap and shownTab read it, so one
     * of these must come first.
     */
    HomeActivity home;

    @Before
    public void consentGiven() {
        PrefStore.putBoolean(RuntimeEnvironment.getApplication(), "access_privacy", true);
    }

    /**
     * After setup the main looper is idled so that work the activity posted, such as the first
     * tab, has run before the test looks.
     */
    HomeActivity start() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The button is held pressed during the click, as a finger would hold it, then released, and
     * posted work is run.
     */
    void tap(int tabId) {
        RadioButton tab = home.findViewById(tabId);
        tab.setPressed(true);
        tab.performClick();
        tab.setPressed(false);
        idle();
    }

    /**
     * The fragment now in the tab container, or null when there is none.
     */
    Object shownTab() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    @Test
    public void firstLaunchAsksForConsentAndAcceptingIsRemembered() {
        PrefStore.putBoolean(RuntimeEnvironment.getApplication(), "access_privacy", false);
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(PrefStore.getBoolean(home, "access_privacy", false));

        // Counts the dialogs shown so far; a second start must add none, because consent is now
        // stored.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void decliningConsentClosesTheApp() {
        PrefStore.putBoolean(RuntimeEnvironment.getApplication(), "access_privacy", false);
        start();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel).performClick();
        assertTrue(home.isFinishing());
        assertFalse(PrefStore.getBoolean(home, "access_privacy", false));
    }

    @Test
    public void tutorialsTabListsTheChannelsVideosAndPlaysOne() {
        start();
        tap(R.id.rb_tutorial);
        View page = ((androidx.fragment.app.Fragment) shownTab()).requireView();
        // The google channel has no S6 videos.
        assertEquals(View.GONE, page.findViewById(R.id.ll_capture_s6).getVisibility());
        page.findViewById(R.id.ll_capture_2s).performClick();

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Capture 2s", intent.getStringExtra("title"));
        List<TutorialVideo> videos = (List<TutorialVideo>) intent.getSerializableExtra("list");
        // The channel's "Capture 2s" list holds 15 videos, and the list screen below must show the
        // same 15.
        assertEquals(15, videos.size());

        TutorialActivity tutorials = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ListView list = tutorials.findViewById(R.id.list_view);
        assertEquals(15, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent play = shadowOf(tutorials).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(videos.get(0).videoUrl, play.getStringExtra("url"));
        assertEquals(videos.get(0).title, play.getStringExtra("title"));
    }

    @Test
    public void galleryTabPreviewsAWholePhotoAfterTheCameraGalleryClosed() throws Exception {
        File dir = new File(FileUtils.dcimCaptureDir);
        dir.mkdirs();
        // Two older entries, a photo and a video, so the grid has items besides the one checked.
        new File(dir, "IMG_1600000000000").createNewFile();
        new File(dir, "VID_1600000000000.mp4").createNewFile();
        // A wide photo, the newest.
        File photo = new File(dir, "IMG_1700000000000");
        // 400x100 gives a 4:1 shape, far from any phone screen's shape.
        ImageIO.write(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Set one minute ahead so that this photo is the newest and comes first in the grid.
        photo.setLastModified(System.currentTimeMillis() + 60_000);
        start();
        // The camera screen's gallery opened and closed first.
        ActivityController<CAPPlaybackMainActivity> cameraGallery = Robolectric.buildActivity(CAPPlaybackMainActivity.class).setup();
        cameraGallery.get().findViewById(R.id.iv_back).performClick();
        cameraGallery.pause().stop().destroy();

        tap(R.id.rb_gallery);
        assertTrue(shownTab() instanceof CAPPlaybackFragment);
        GridView grid = ((CAPPlaybackFragment) shownTab()).gridView;
        // Three items: the two older files and the wide photo, which is item 0.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(photo, grid.getAdapter().getItem(0));

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
        assertTrue(shownTab() instanceof CAPPlaybackPreviewFragment);
        View preview = ((CAPPlaybackPreviewFragment) shownTab()).requireView();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.iv_preview).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.video_view).getVisibility());
        ImageView image = preview.findViewById(R.id.iv_preview);
        // Glide loads off the main thread, so this polls up to 200 times 25 ms, about 5 s, idling
        // the main looper each round to let the result be delivered.
        for (int i = 0; i < 200 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(25);
            idle();
        }
        // Shown whole, left and right edges included: the photo's shape, not the screen's.
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // 400 / 100 = 4 within 0.1; an image cropped to the screen would fail this.
        assertEquals(4f, shown.getWidth() / (float) shown.getHeight(), 0.1f);
        // Clears Glide's shared instance so the next test starts with a new one.
        Glide.tearDown();
    }

    @Test
    public void rotatingWhileAPhotoIsPreviewedRebuildsTheScreen() throws Exception {
        File dir = new File(FileUtils.dcimCaptureDir);
        dir.mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "IMG_1700000000000"));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        idle();
        tap(R.id.rb_gallery);
        GridView grid = ((CAPPlaybackFragment) shownTab()).gridView;
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
        assertTrue(shownTab() instanceof CAPPlaybackPreviewFragment);

        // The restored preview is built before the new screen has picked anything.
        controller.recreate();
        idle();
        home = controller.get();
        // After the rebuild the devices tab is shown, not the preview that was open before.
        assertTrue(shownTab() instanceof DeviceFragment);
        Glide.tearDown();
    }

    @Test
    public void moreTabOpensAndDevicesTabComesBack() {
        start();
        tap(R.id.rb_more);
        assertTrue(shownTab() instanceof MoreFragment);
        tap(R.id.rb_devices);
        assertTrue(shownTab() instanceof DeviceFragment);
    }

    @Test
    public void withLegacyStorageTheGalleryWaitsForTheStoragePermission() {
        // The real level is saved and put back in finally, so other tests see it; P is a level
        // with legacy storage.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            start();
            tap(R.id.rb_gallery);
            // The refused gallery tap leaves the devices tab shown and its button checked.
            assertTrue(shownTab() instanceof DeviceFragment);
            assertTrue(((RadioButton) home.findViewById(R.id.rb_devices)).isChecked());
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            // Accepting the prompt starts PermissionsActivity with both storage permissions and
            // the storage message.
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(PermissionsActivity.class.getName(), intent.getComponent().getClassName());
            assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    intent.getStringArrayExtra("com.example.permission.extra_permission"));
            assertEquals(home.getString(R.string.permission_storage), intent.getStringExtra("message"));

            // A second refused tap also leaves the devices tab selected.
            tap(R.id.rb_gallery);
            assertTrue(((RadioButton) home.findViewById(R.id.rb_devices)).isChecked());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void firmwareIsCopiedOnceForTheStoredVersions() throws Exception {
        start();
        // Waits for the background copy, as in the soundtrack test.
        BackgroundExecutor.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        File c2 = new File(home.getFilesDir(), "C2_F01.bin");
        assertTrue(c2.exists());
        assertTrue(new File(home.getFilesDir(), "BR8051A01B_HARMONY_5.bin").exists());
        assertTrue(new File(home.getFilesDir(), "ble_control.bin").exists());
        assertEquals(11, PrefStore.getInt(home, "key_gimbal_version_1", 0));
        assertEquals(18, PrefStore.getInt(home, "key_gimbal_version_c05_4_4g", 0));
        assertEquals(231130, CameraCommander.harmony5FirmwareVersion);

        // The stored versions are current, so the next start copies no gimbal firmware again.
        c2.delete();
        start();
        BackgroundExecutor.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertFalse(c2.exists());
    }

    @Test
    public void resultCodesOfTheCameraScreensOpenTheOtherOne() {
        start();
        // idleFor moves the main looper's clock on 500 ms, so work posted with a delay of up to
        // that runs.
        home.onActivityResult(55, 6677, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("com.dy.capture.activity.CameraControlActivity",
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        home.onActivityResult(55, 7788, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("cap.phone.preview.CAPLPPreviewActivity", next.intent.getComponent().getClassName());
        assertEquals(55, next.requestCode);
        // Each result code starts exactly one screen; nothing else is queued.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }
}
