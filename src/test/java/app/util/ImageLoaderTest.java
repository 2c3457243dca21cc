/*
 * Robolectric tests with native graphics load images through ImageLoader into a 40×40 ImageView.
 * Each test then polls the main looper until Glide has put a drawable of the wanted type in the
 * view. The tests cover a centre-cropped PNG, a rounded load with transparent corners, and the
 * error drawable for a missing file. Glide is torn down after each test so its singleton does not
 * carry into the next.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    /**
     * Each test gets a fresh directory, which is removed afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void dropGlide() {
        // Drops the Glide singleton so the next test builds a new one bound to the application
        // Robolectric creates for it.
        Glide.tearDown();
    }

    private Drawable loadInto(Uri uri) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ImageView view = new ImageView(app);
        // Fixed 40×40 layout params give Glide a target size without a layout pass.
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        ImageLoader.loadImage(app, uri, view);
        // Passing Drawable.class ends the wait as soon as any drawable is shown.
        return await(view, Drawable.class);
    }

    private Drawable await(ImageView view, Class<?> shown) throws InterruptedException {
        // Glide decodes on its own threads and hands the result to the main looper
        for (int i = 0; i < 200 && !shown.isInstance(view.getDrawable()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getDrawable();
    }

    private File blueImage() throws Exception {
        File file = folder.newFile("thumb.png");
        // An 80×40 source is wider than the square view, so a centre crop must cut away width.
        Bitmap source = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the blue pixels come back unchanged; the quality argument has no
            // effect for PNG.
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void loadsALocalImageCroppedToTheView() throws Exception {
        Drawable drawable = loadInto(Uri.fromFile(blueImage()));

        assertTrue(drawable instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
        // Scaled to height 40, the 80×40 image is 80 wide and its middle 40 columns are kept,
        // giving 40×40; fitting the whole image in the view would have given 40×20.
        assertEquals(40, shown.getWidth());
        assertEquals(40, shown.getHeight());
    }

    @Test
    public void roundedLoadClearsTheCorners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImageView view = new ImageView(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        // A corner radius of 10 px.
        ImageLoader.loadCircleUrl(app, Uri.fromFile(blueImage()).toString(), view, 10);

        // Waits for a BitmapDrawable in particular, since any other drawable shown first would not
        // carry the rounded bitmap.
        Bitmap shown = ((BitmapDrawable) await(view, BitmapDrawable.class)).getBitmap();
        // Pixel (0,0) lies outside the 10 px corner arc, so it must be fully transparent.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        // OR-ing in 0xFF000000 forces full alpha, so only the colour channels of the centre pixel
        // are compared with BLUE.
        assertEquals(Color.BLUE, shown.getPixel(20, 20) | 0xFF000000);
    }

    @Test
    public void missingFileShowsTheErrorImage() throws Exception {
        // The file is never created, so the load fails.
        Drawable drawable = loadInto(Uri.fromFile(new File(folder.getRoot(), "gone.png")));

        assertTrue(drawable instanceof GradientDrawable);
        // The error drawable is identified by its fill colour.
        assertEquals(0xFFD32F2F, ((GradientDrawable) drawable).getColor().getDefaultColor());
    }
}
