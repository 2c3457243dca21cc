package scene;

import app.scene.ExternalScene;

/**
 * Holds the one Hitchcock scene that the filter factory hands to the preview and the camera
 * screen steers.
 */
public final class SceneManager {

    private static ExternalScene scene;

    private SceneManager() {
    }

    public static synchronized ExternalScene getScene() {
        if (scene == null) {
            scene = new ExternalScene();
        }
        return scene;
    }
}
