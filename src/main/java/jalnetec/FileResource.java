/*
 * Glide resource that holds a File through SimpleResource.
 */
package jalnetec;

import java.io.File;

import com.bumptech.glide.load.resource.SimpleResource;

public class FileResource extends SimpleResource<File> {
    public FileResource(File data) {
        super(data);
    }
}
