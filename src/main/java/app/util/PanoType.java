package app.util;

/** The panorama kind written into the stitched image's EXIF. */
public enum PanoType {
    P_180,
    P_330,
    P_WIDE
}
