package state;

/**
 * The camera's current settings, posted when they are replaced; Changed is posted when they
 * change in place.
 */
public class CameraState {
    public final Config config = new Config();

    public static class Config {
        public int photoAction;
        public int captureType;

        public int getPhotoAction() {
            return photoAction;
        }

        public int getCaptureType() {
            return captureType;
        }
    }

    public static class Changed {
    }

    @Override
    public String toString() {
        return "CameraState{photoAction=" + config.photoAction + ", captureType=" + config.captureType + "}";
    }
}
