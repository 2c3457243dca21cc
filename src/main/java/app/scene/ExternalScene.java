package app.scene;

import app.render3.ViewFrame;

import java.nio.FloatBuffer;

/**
 * The Hitchcock (dolly zoom) pass: the image is magnified about its centre by 1 + position, with
 * position kept between 0 and MAX_POSITION. The renderer reads tracking frames after this pass.
 */
public class ExternalScene extends Scene {

    public static final float MAX_POSITION = 1.8f;

    private volatile float position;
    private final FloatBuffer zoomBuffer = floatBuffer(new float[8]);

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = Math.max(0f, Math.min(MAX_POSITION, position));
    }

    @Override
    public void draw(int textureId, ViewFrame target, FloatBuffer texCoords) {
        FloatBuffer source = texCoords != null ? texCoords : textureBuffer;
        float zoom = 1f + position;
        for (int i = 0; i < 8; i++) {
            zoomBuffer.put(i, 0.5f + (source.get(i) - 0.5f) / zoom);
        }
        super.draw(textureId, target, zoomBuffer);
    }
}
