package app.render;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TextureRotationUtilTest {

    // Corners in GlRenderThread.VERTICES order: bottom-left, bottom-right, top-left, top-right.

    @Test
    public void eachRotationTurnsTheCornersClockwise() {
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0},
                TextureRotationUtil.getTextureCoords(Rotation.NORMAL, false, false), 0f);
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 1, 0, 0},
                TextureRotationUtil.getTextureCoords(Rotation.ROTATION_90, false, false), 0f);
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 1, 0, 1},
                TextureRotationUtil.getTextureCoords(Rotation.ROTATION_180, false, false), 0f);
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 0, 1, 1},
                TextureRotationUtil.getTextureCoords(Rotation.ROTATION_270, false, false), 0f);
    }

    @Test
    public void mirrorsFlipSAndTAfterTheRotation() {
        // The render threads' vertically flipped set samples each pixel where it was drawn.
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1},
                TextureRotationUtil.getTextureCoords(Rotation.NORMAL, false, true), 0f);
        // The front camera's horizontal mirror.
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0},
                TextureRotationUtil.getTextureCoords(Rotation.NORMAL, true, false), 0f);
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 0, 1, 1},
                TextureRotationUtil.getTextureCoords(Rotation.ROTATION_90, true, true), 0f);
        // The shared table itself is never changed by a flip.
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, TextureRotationUtil.TEXTURE_COORDINATES, 0f);
    }
}
