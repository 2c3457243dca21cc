package com.pelroria.publics.utils.exif;

import androidx.exifinterface.media.ExifInterface;

/**
 * The tags the app writes into its photos.
 */
public class ExifTags {
    /**
     * Kind of a stitched panorama (PanoType: P_180, P_330, P_WIDE), kept as the image description.
     */
    public static final ExifTag PANORAMA = new ExifTag(ExifInterface.TAG_IMAGE_DESCRIPTION);
}
