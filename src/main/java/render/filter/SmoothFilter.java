/*
 * Two-input smoothing filter. It first renders the input through its bilateral filter into an
 * offscreen texture, then draws the input with its own shader, which gets that texture on unit 1
 * along with a second coordinate attribute. This filter owns the bilateral filter, which is
 * initialized, resized and destroyed along with it. draw needs a size change first, because that
 * creates the framebuffer.
 */
package render.filter;

import android.opengl.GLES20;

import app.render.GlErrorChecker;
import app.render.Rotation;
import app.render.TextureFramebuffer;
import app.render.TextureRotationUtil;
import app.res.RawResources;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SmoothFilter extends OneInputFilter {

    public int logValueLocation;
    public int smoothDegreeLocation;

    public int texCoord2Location;
    public int texture2Location;
    /**
     * Byte view of 8 floats (4 vertices × 2) for inputTextureCoordinate2; its position is reset on
     * each use.
     */
    public ByteBuffer texCoordBuffer;
    public TextureFramebuffer framebuffer;

    public BilateralFilter bilateralFilter;
    public final FloatBuffer vertexBuffer;

    public SmoothFilter() {
        super(RawResources.smoothVertexShader, RawResources.smoothFragmentShader);
        initTexCoordBuffer(Rotation.NORMAL, false, true);
        float[] cube = TextureRotationUtil.getTextureCoords(Rotation.NORMAL, false, true);
        vertexBuffer = ByteBuffer.allocateDirect(cube.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(cube).position(0);

        // Constructed here but built only in onInit.
        bilateralFilter = new BilateralFilter();
    }

    @Override
    public void onInit() {
        super.onInit();
        // Must come before initFilterParams, which writes through the bilateral pass filters set
        // up during this init.
        bilateralFilter.init();

        GlErrorChecker.checkGlError("pre get smd");
        smoothDegreeLocation = GLES20.glGetUniformLocation(getProgramId(), "smoothDegree");
        GlErrorChecker.checkGlError("get mSmoothDegreeUniform");

        GlErrorChecker.checkGlError(" get smd");
        logValueLocation = GLES20.glGetUniformLocation(getProgramId(), "logValue");

        texCoord2Location = GLES20.glGetAttribLocation(getProgramId(), "inputTextureCoordinate2");
        texture2Location = GLES20.glGetUniformLocation(getProgramId(), "inputImageTexture2");
        GLES20.glEnableVertexAttribArray(texCoord2Location);
        GlErrorChecker.checkGlError(" get Second");

        // Queues the default parameters, which reach the shaders on the first draw.
        initFilterParams();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseFramebuffer();
        if ( bilateralFilter != null) {
            bilateralFilter.destroy();
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        if (framebuffer != null) {
            framebuffer.release();
        }

        if ( bilateralFilter != null ){
            bilateralFilter.onOutputSizeChanged(outputWidth, outputHeight);
        }
        initFramebuffer();
    }

    @Override
    public void draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        final int previousFramebuffer = GlErrorChecker.getBoundFramebuffer();

        // While enabled is true nothing is drawn at all, not even a passthrough.
        if ( enabled ){
            return;
        }

        System.currentTimeMillis();

        // There is no framebuffer before the first size change, so nothing is drawn.
        if ( framebuffer == null ){
            return ;
        }

        // 先把双边滤波结果画到离屏纹理，作为第二个输入
        framebuffer.bind();
        bilateralFilter.draw(textureId, vertexBuffer, textureBuffer);
        framebuffer.unbind();

        System.currentTimeMillis();

        // The id read on entry goes to GlErrorChecker around the final pass, which draws with this
        // program after the offscreen pass.
        GlErrorChecker.bindFramebuffer(previousFramebuffer);
        super.draw(textureId, vertexBuffer, textureBuffer);
        // super.draw already cleared unit 0. This step disables the second attribute and unbinds
        // unit 1, leaving unit 1 active.
        unbindAttributes();
        GlErrorChecker.restoreFramebuffer(previousFramebuffer);

        System.currentTimeMillis();
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        GLES20.glEnableVertexAttribArray(texCoord2Location);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, framebuffer.getTextureId());

        GlErrorChecker.checkGlError("glBindTexture " + framebuffer.getTextureId());
        GLES20.glUniform1i(texture2Location, 1);

        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(
                texCoord2Location,
                2,
                GLES20.GL_FLOAT,
                false,
                0,
                texCoordBuffer);
    }

    public final void releaseFramebuffer() {
        if (framebuffer != null) {
            framebuffer.release();
        }
    }

    /**
     * Queued defaults: bilateral intensity 3 replaces the 4 from its constructor, distance factor
     * 4.3 follows the 4.0 its init queued, logValue is 1.0 and smoothDegree is 0.7.
     */
    public final void initFilterParams() {
        bilateralFilter.setIntensity(3f);
        bilateralFilter.setDistanceNormalizationFactor(4.3f);
        setLogValue(1.0f);
        setSmoothDegree(0.7f);
    }

    public final void unbindAttributes() {
        GLES20.glDisableVertexAttribArray(texCoord2Location);
        GLES20.glDisableVertexAttribArray(texCoord2Location);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void initTexCoordBuffer(
            Rotation rotation,
            boolean flipHorizontal,
            boolean flipVertical){

        final float[] texCoords = TextureRotationUtil.getTextureCoords(
                rotation,
                flipHorizontal,
                flipVertical);

        // 32 bytes hold exactly 8 floats, so a longer coordinate array would make put throw
        // BufferOverflowException.
        ByteBuffer directBuffer = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder());

        FloatBuffer floatBuffer = directBuffer.asFloatBuffer();
        floatBuffer.put(texCoords);
        // flip sets the float view's limit to the written count; texCoordBuffer keeps the byte
        // buffer, whose position onPreDraw resets.
        floatBuffer.flip();
        texCoordBuffer = directBuffer;
    }


    public final void initFramebuffer() {
        framebuffer = new TextureFramebuffer(outputWidth, outputHeight);
    }

    public void setSmoothDegree(float smoothDegree) {
        setFloat(smoothDegreeLocation, smoothDegree);
    }

    public void setLogValue(float value) {
        setFloat(logValueLocation, value);
    }
}
