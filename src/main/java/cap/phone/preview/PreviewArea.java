package cap.phone.preview;

/**
 * Size in pixels of the preview view, set when it is laid out.
 */
public class PreviewArea {
    public static int width;
    public static int height;
}
