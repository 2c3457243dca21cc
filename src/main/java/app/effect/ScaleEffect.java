package app.effect;

import app.render3.ViewFrame;
import app.scene.Scene;

import java.nio.FloatBuffer;

/** Template step effect: the picture magnified about its centre by 1 + scale. */
public class ScaleEffect extends Scene {
    public final float scale;
    private final FloatBuffer zoomBuffer = floatBuffer(new float[8]);

    public ScaleEffect(float scale) {
        this.scale = scale;
    }

    @Override
    public void draw(int textureId, ViewFrame target, FloatBuffer texCoords) {
        FloatBuffer source = texCoords != null ? texCoords : textureBuffer;
        for (int i = 0; i < 8; i++) {
            zoomBuffer.put(i, 0.5f + (source.get(i) - 0.5f) / (1f + scale));
        }
        super.draw(textureId, target, zoomBuffer);
    }
}
