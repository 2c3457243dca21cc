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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoaderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Drawable loadInto(Uri uri) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ImageView view = new ImageView(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        ImageLoader.loadImage(app, uri, view);
        // Glide decodes on its own threads and hands the result to the main looper
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getDrawable();
    }

    @Test
    public void loadsALocalImageCroppedToTheView() throws Exception {
        File file = folder.newFile("thumb.png");
        Bitmap source = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Drawable drawable = loadInto(Uri.fromFile(file));

        assertTrue(drawable instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(40, shown.getHeight());
    }

    @Test
    public void missingFileShowsTheErrorImage() throws Exception {
        Drawable drawable = loadInto(Uri.fromFile(new File(folder.getRoot(), "gone.png")));

        assertTrue(drawable instanceof GradientDrawable);
        assertEquals(0xFFD32F2F, ((GradientDrawable) drawable).getColor().getDefaultColor());
    }
}
