package com.pelroria.publics.utils.exif;

/**
 * An EXIF tag ExifWriter can write, by its ExifInterface tag name.
 */
public class ExifTag {
    public final String name;

    public ExifTag(String name) {
        this.name = name;
    }
}
