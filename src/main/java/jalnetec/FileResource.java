package jalnetec;

import java.io.File;

import v4.a_2;

/**
 * Holds the File passed in, with no decoding of its contents.
 */
public class FileResource extends a_2<File> {
    public FileResource(File data) {
        super(data);
    }
}
