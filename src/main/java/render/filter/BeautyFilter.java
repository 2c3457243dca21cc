/*
 * Temporal smoothing filter that keeps one offscreen texture across frames. The first frame copies
 * the input into it. Each later frame draws the input through a blend filter whose second texture
 * is that same offscreen texture, and writes the result back into it. A passthrough filter then
 * draws the offscreen texture to the framebuffer that was bound on entry. onInit must run before
 * onOutputSizeChanged, because initFramebuffer hands the texture to smoothFilter.
 */
package render.filter;

import app.render.GlErrorChecker;
import app.render.Rotation;
import app.render.TextureFramebuffer;
import app.render.TextureRotationUtil;
import app.res.RawResources;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BeautyFilter extends OneInputFilter {

    public boolean firstFrame;
    public BlendFilter smoothFilter;
    public OneInputFilter passthroughFilter;
    public TextureFramebuffer framebuffer;
    /**
     * Fixed coordinates (normal rotation, flipVertical true) for drawing into the offscreen
     * texture; the caller's coordinates are used only for the final passthrough draw.
     */
    public final FloatBuffer textureBuffer;

    public BeautyFilter() {
        super(RawResources.defaultVertexShader, RawResources.textureFragmentShader);
        final float[] texCoords = TextureRotationUtil.getTextureCoords(
                Rotation.NORMAL,
                false,
                true);

        textureBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        textureBuffer.put(texCoords).position(0);
    }

    @Override
    public void onInit() {
        super.onInit();
        firstFrame = true;
        passthroughFilter = new OneInputFilter();
        passthroughFilter.init();
        smoothFilter = new BlendFilter(RawResources.blendFragmentShader);
        smoothFilter.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseFramebuffer();
        smoothFilter.destroy();
        smoothFilter = null;
        passthroughFilter.destroy();
        passthroughFilter = null;
    }

    /**
     * Replaces the offscreen texture at the new size and points the blend filter at it.
     */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        if (framebuffer != null) {
            framebuffer.release();
        }

        initFramebuffer();
    }

    @Override
    public void draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {

        runPendingTasks();
        if ( !initialized ){
            return;
        }

        final int previousTextureId = GlErrorChecker.getBoundFramebuffer();

        // Nothing is drawn until onInit and a size change have created the helper filters and the
        // framebuffer.
        if ( framebuffer == null || smoothFilter == null || passthroughFilter == null){
            return ;
        }

        // 第一帧直接写入离屏纹理，之后的帧与离屏纹理混合
        if ( firstFrame ){
            framebuffer.bind();
            super.draw(textureId, vertexBuffer, textureBuffer);
            framebuffer.unbind();
            firstFrame = false;
        }
        else{
            framebuffer.bind();
            smoothFilter.draw(textureId, vertexBuffer, textureBuffer);
            framebuffer.unbind();
        }

        GlErrorChecker.bindFramebuffer(previousTextureId);

        passthroughFilter.draw(framebuffer.getTextureId(), vertexBuffer, texCoordBuffer);

        GlErrorChecker.restoreFramebuffer(previousTextureId);

    }

    /**
     * Leaves the field null, so draw() skips rendering until a new size arrives.
     */
    public final void releaseFramebuffer() {
        if (framebuffer != null){
            framebuffer.release();
            framebuffer = null;
        }
    }

    public final void initFramebuffer() {

        framebuffer = new TextureFramebuffer(outputWidth, outputHeight);
        smoothFilter.setBlendTexture(framebuffer.getTextureId());
    }
}
