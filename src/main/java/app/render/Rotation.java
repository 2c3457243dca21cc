package app.render;

/**
 * Rotation of the image a texture-coordinate set samples, in steps of 90 degrees clockwise.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
