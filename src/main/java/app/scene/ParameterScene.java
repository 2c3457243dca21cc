package app.scene;

/** A template step effect driven by one parameter. */
public class ParameterScene extends Scene {
    public float parameter;

    public ParameterScene(float parameter) {
        this.parameter = parameter;
    }
}
