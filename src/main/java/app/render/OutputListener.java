package app.render;

/**
 * Receives the RGBA pixels a render thread reads back, one call per frame.
 */
public interface OutputListener {

    void onFrame(byte[] data);
}
