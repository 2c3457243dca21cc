package app.scene;

/** A template step recorded at another speed: 0.5 plays back at half speed. */
public class SpeedScene extends Scene {
    public float speed;

    public SpeedScene(float speed) {
        this.speed = speed;
    }
}
