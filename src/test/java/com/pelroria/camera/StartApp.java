/*
 * Starts the app from its launcher intent, as a tap on the icon would, and checks that the splash
 * clip hands over to the home screen on the devices tab. It then prints the visible texts of the
 * screen and of any showing dialog. It also draws both into a 720x1280 PNG. texts walks the view
 * tree for the printout, and screenshot uses draw to measure, lay out and paint the activity
 * window with the dialog on top.
 */
package com.pelroria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dy.capture.google.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.tutorial.DeviceFragment;

/**
 * Starts the app as a tap on its launcher icon would: the manifest's launcher activity plays the
 * splash clip, and when the clip has played the home screen opens. Prints what the screen shows
 * and writes it to target/start-screen.png. Run with {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void launcherSplashThenHomeWithTheDevicesTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is found from the manifest, not named, so the test follows
        // whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        VideoView video = splash.findViewById(R.id.video_view);
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.splash, shadowOf(video).getVideoPath());
        System.out.println("Splash: " + launcher.getSimpleName() + " plays " + shadowOf(video).getVideoPath());
        // The clip has played to its end.
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        // Completion of the clip must finish the splash and start HomeActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Home is built from the very intent the splash sent, so extras it carries reach the
        // activity.
        FragmentActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Fragment tab = home.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        assertTrue(tab instanceof DeviceFragment);
        assertTrue(((RadioButton) home.findViewById(R.id.rb_devices)).isChecked());

        System.out.println("Screen: " + home.getClass().getSimpleName() + ", tab " + tab.getClass().getSimpleName());
        System.out.println("Texts: " + texts(home.getWindow().getDecorView(), new StringBuilder()));
        // There may be no dialog at all, so it is checked for null before use.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog " + dialog.getClass().getSimpleName() + ": "
                    + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
        }
        // A relative path, so the file lands under target in the working directory.
        File png = new File("target/start-screen.png");
        screenshot(home, dialog, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first, parent before children, and appends each non-empty text. A view
     * that is not VISIBLE is skipped with all its children. " | " goes only between entries: texts
     * "A", "", "B" give "A | B".
     */
    static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * The activity's window with a showing dialog drawn centred on top, as a phone of 720x1280.
     */
    static void screenshot(Activity activity, Dialog dialog, File file) throws Exception {
        // 360x640 dp at xhdpi, two pixels per dp, is 720x1280, the size the config qualifiers ask
        // for.
        int width = 720, height = 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(activity.getWindow().getDecorView(), canvas, width, height);
        if (dialog != null && dialog.isShowing()) {
            ViewGroup.LayoutParams lp = dialog.getWindow().getAttributes();
            // A width or height that isn't positive, such as match-parent or wrap-content, falls
            // back to the full screen. A 600-wide dialog is moved right by (720 - 600) / 2 = 60.
            int w = lp.width > 0 ? lp.width : width, h = lp.height > 0 ? lp.height : height;
            canvas.translate((width - w) / 2f, (height - h) / 2f);
            // drawColor ignores the translation and fills the whole clip, so the full screen
            // behind the dialog is dimmed.
            canvas.drawColor(0x66000000);
            draw(dialog.getWindow().getDecorView(), canvas, w, h);
        }
        // Creates target if it doesn't exist yet, so opening the file does not fail.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The view is measured to exactly w x h and laid out at the origin before drawing, so views
     * that no real window has laid out still get a size.
     */
    static void draw(View view, Canvas canvas, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        view.draw(canvas);
    }
}
