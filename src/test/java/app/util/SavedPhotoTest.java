/*
 * Writes a small JPEG into the app's files dir, tags it as a panorama, and saves it through
 * MediaStoreHelper.insertImageFile() with HostMediaStore registered for the MediaStore authority.
 * The test then checks the row's relative path, that the file name carried over, and that the tag
 * can be read back as the EXIF image description of the stored copy.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.pelroria.publics.utils.exif.ExifTag;
import com.pelroria.publics.utils.exif.ExifTags;
import com.pelroria.publics.utils.exif.ExifWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SavedPhotoTest {

    @Test
    public void stitchedPanoramaIsSavedUnderDcimCaptureWithItsKind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering under MediaStore.AUTHORITY routes the helper's content resolver calls to
        // this in-memory store.
        HostMediaStore store = Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        // The saved file must keep this name, which the second assertion checks.
        File stitched = new File(app.getFilesDir(), MediaStoreHelper.createFileName(true) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(stitched)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // what the camera screen does with a stitched panorama of five shots
        HashMap<ExifTag, Object> tags = new HashMap<>();
        tags.put(ExifTags.PANORAMA, "P_180");
        ExifWriter.writeTags(stitched, tags);
        Uri uri = MediaStoreHelper.insertImageFile(app.getContentResolver(), stitched.getPath());

        // A freshly set-up store gives its first insert the id 1.
        assertEquals("DCIM/Capture", store.rows.get(1L).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(stitched.getName(), store.file(uri).getName());
        // Read from the file in the store rather than from stitched, so this shows the tag was
        // carried into the saved copy.
        assertEquals("P_180", new ExifInterface(store.file(uri).getPath()).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
    }
}
