package camera;

/**
 * Size of a phone recording (RenderManager.startRecording).
 */
public class RecordConfig {
    public int width;
    public int height;
}
