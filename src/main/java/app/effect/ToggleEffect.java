package app.effect;

import app.render3.ViewFrame;
import app.scene.Scene;

import java.nio.FloatBuffer;

/** Template step effect: when on, the picture is mirrored left to right. */
public class ToggleEffect extends Scene {
    public final boolean on;
    private final FloatBuffer mirrorBuffer = floatBuffer(new float[8]);

    public ToggleEffect(boolean on) {
        this.on = on;
    }

    @Override
    public void draw(int textureId, ViewFrame target, FloatBuffer texCoords) {
        FloatBuffer source = texCoords != null ? texCoords : textureBuffer;
        if (!on) {
            super.draw(textureId, target, source);
            return;
        }
        for (int i = 0; i < 8; i += 2) {
            mirrorBuffer.put(i, 1f - source.get(i));
            mirrorBuffer.put(i + 1, source.get(i + 1));
        }
        super.draw(textureId, target, mirrorBuffer);
    }
}
