/*
 * Chains filters so each one's output feeds the next. Nested groups are flattened into
 * mergedFilters, and for N merged filters onOutputSizeChanged builds N-1 offscreen framebuffers
 * backed by RGBA textures. draw renders filter 0 from the input texture, each middle filter from
 * the previous texture, and the last filter into the framebuffer bound on entry. The required call
 * order is init, then onOutputSizeChanged, then draw; draw returns early until the framebuffers
 * exist.
 */
package render.filter;

import android.opengl.GLES20;

import app.render.GlErrorChecker;
import app.render.Rotation;
import app.render.TextureRotationUtil;
import app.render2.GlRenderThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class FilterGroup extends OneInputFilter {

    /**
     * Direct members in the order added; these are the filters that get initialized, resized and
     * destroyed.
     */
    public List<OneInputFilter> filters;
    /**
     * Flattened drawing order, rebuilt by updateMergedFilters; it stays null until the first
     * rebuild, which the no-argument constructor does not trigger.
     */
    public List<OneInputFilter> mergedFilters;

    /**
     * Paired by index: framebuffers[i] has framebufferTextures[i] as its color attachment and
     * receives the output of merged filter i.
     */
    public int[] framebuffers;
    public int[] framebufferTextures;

    public final FloatBuffer cubeBuffer;
    public final FloatBuffer textureCoordBuffer;
    /**
     * Coordinates from getTextureCoords with flipVertical true, used only by the last filter when
     * the merged count is even.
     */
    public final FloatBuffer normalTextureBuffer;

    public FilterGroup() {
        this(null);
    }

    /**
     * The given list is kept, not copied, and later changes to it show up only after
     * updateMergedFilters.
     */
    public FilterGroup(List<OneInputFilter> filters) {
        this.filters = filters;
        if (this.filters == null) {
            this.filters = new ArrayList<>();
        } else {
            updateMergedFilters();
        }

        cubeBuffer = ByteBuffer.allocateDirect(GlRenderThread.VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        cubeBuffer.put(GlRenderThread.VERTICES).position(0);

        float[] textures = TextureRotationUtil.TEXTURE_COORDINATES;
        textureCoordBuffer = ByteBuffer.allocateDirect(textures.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        textureCoordBuffer.put(textures).position(0);

        final float[] texCoords = TextureRotationUtil.getTextureCoords(
                Rotation.NORMAL,
                false,
                true);

        normalTextureBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        normalTextureBuffer.put(texCoords).position(0);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Initializes direct members only; a nested group initializes its own members through its
        // onInit.
        for (OneInputFilter filter : filters) {
            filter.init();
        }
    }

    @Override
    public void onDestroy() {
        // GL objects are freed before the members; each member's destroy also deletes its program.
        destroyFramebuffers();
        for (OneInputFilter filter : filters) {
            filter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        if (framebuffers != null) {
            destroyFramebuffers();
        }

        // Sizes reach direct members only; a nested group passes them on to its members and
        // allocates its own framebuffers.
        final int size = filters.size();
        for (int index = 0; index < size; index++) {
            filters.get(index).onOutputSizeChanged(width, height);
        }

        if (mergedFilters != null && mergedFilters.size() > 0) {
            final int size2 = mergedFilters.size();
            // One target fewer than filters, since the last filter draws to the caller's
            // framebuffer. Example: 3 merged filters give 2 framebuffers; 1 filter gives empty
            // arrays, which still lets draw run.
            framebuffers = new int[size2 - 1];
            framebufferTextures = new int[size2 - 1];

            for (int index = 0; index < size2 - 1; index++) {

                GlErrorChecker.checkGlError("pre glGenFramebuffers");
                GLES20.glGenFramebuffers(1, framebuffers, index);
                GlErrorChecker.checkGlError("glGenFramebuffers");
                GLES20.glGenTextures(1, framebufferTextures, index);

                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, framebufferTextures[index]);
                GlErrorChecker.checkGlError("glBindTexture");

                GLES20.glTexImage2D(
                        GLES20.GL_TEXTURE_2D,
                        0,
                        GLES20.GL_RGBA,
                        width,
                        height,
                        0,
                        GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE,
                        null);

                GLES20.glTexParameterf(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER,
                        GLES20.GL_LINEAR);

                GLES20.glTexParameterf(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER,
                        GLES20.GL_LINEAR);

                GLES20.glTexParameterf(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_S,
                        GLES20.GL_CLAMP_TO_EDGE);

                GLES20.glTexParameterf(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_T,
                        GLES20.GL_CLAMP_TO_EDGE);

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[index]);
                GlErrorChecker.checkGlError("glBindFramebuffer");

                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D,
                        framebufferTextures[index], 0);
                GlErrorChecker.checkGlError("glFramebufferTexture2D");

                final int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
                // Any status other than complete throws a RuntimeException carrying the status
                // value.
                if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                    throw new RuntimeException("Framebuffer not complete, status=" + status);
                }

                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GlErrorChecker.checkGlError("prepareFramebuffer done");
            }
        }
    }

    @Override
    public void draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {

        // The group's own program is selected before its queued tasks run, so the queued uniform
        // calls apply to it.
        GLES20.glUseProgram(programId);
        GlErrorChecker.checkGlError("glUseProgram");

        runPendingTasks();
        GlErrorChecker.checkGlError("runPendingOnDrawTasks");
        if (!isInitialized()
                || framebuffers == null
                || framebufferTextures == null) {
            return;
        }

        // Framebuffer bound on entry. The last filter draws into it, or into framebuffer 0 when
        // this value is 0.
        final int previousTextureId = GlErrorChecker.getBoundFramebuffer();

        if ( mergedFilters != null ){

            int size = mergedFilters.size();
            for (int index = 0; index < size; index++) {
                OneInputFilter filter = mergedFilters.get(index);
                boolean isNotLast = index < size - 1;
                if (isNotLast) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[index]);
                    GlErrorChecker.checkGlError("glBindFramebuffer");
                }

                // Only the first filter gets the caller's buffers. With one merged filter this
                // branch wins over the last-filter branch, so that filter draws into the
                // framebuffer bound on entry.
                if (index == 0) {
                    filter.draw(textureId, vertexBuffer, textureBuffer);
                }
                else if (index == size - 1) {
                    if (previousTextureId != 0) {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousTextureId);
                    }

                    // Coordinate choice alternates with the merged count. Example: 2 filters use
                    // normalTextureBuffer, 3 use textureCoordBuffer.
                    filter.draw(
                            textureId, cubeBuffer,
                            (size % 2 == 0) ? normalTextureBuffer : textureCoordBuffer);

                    // Framebuffer 0 is left bound after the chain, not the one bound on entry.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }
                else{
                    filter.draw(textureId, cubeBuffer, textureCoordBuffer);
                }

                if (isNotLast) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    // This filter's output texture becomes the input of the next filter.
                    textureId = framebufferTextures[index];
                }
            }
        }
    }

    public List<OneInputFilter> getMergedFilters() {
        return mergedFilters;
    }

    public void addFilter(final OneInputFilter filter) {
        if (filter == null) {
            return;
        }

        filters.add(filter);
        updateMergedFilters();
    }

    /**
     * Nulls both arrays, so draw returns early until the next size change rebuilds them.
     */
    public final void destroyFramebuffers() {

        if (framebufferTextures != null) {
            GLES20.glDeleteTextures(framebufferTextures.length, framebufferTextures, 0);
            GlErrorChecker.checkGlError("glDeleteTextures");
            framebufferTextures = null;
        }

        if (framebuffers != null) {
            GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
            GlErrorChecker.checkGlError("glDeleteFramebuffers");
            framebuffers = null;
        }
    }

    /**
     * Rebuilds mergedFilters in place, keeping the same list object that getMergedFilters returns.
     * Nested groups are flattened recursively, and each refreshes its own merged list first; an
     * empty nested group adds nothing. Example: [A, group(B, C), D] becomes [A, B, C, D], so the
     * outer draw runs B and C itself and never calls the nested group's draw.
     */
    public void updateMergedFilters() {
        if (filters == null) {
            return;
        }

        if (mergedFilters == null) {
            mergedFilters = new ArrayList<OneInputFilter>();
        } else {
            mergedFilters.clear();
        }

        // 嵌套的滤镜组展开成一个扁平列表
        for (OneInputFilter filter : filters) {
            if ( filter instanceof FilterGroup ){
                FilterGroup filterGroup = (FilterGroup) filter;
                filterGroup.updateMergedFilters();
                List<OneInputFilter> filters = filterGroup.getMergedFilters();
                if ( filters != null && !filters.isEmpty() ){
                    mergedFilters.addAll(filters);
                }
            }
            else{
                mergedFilters.add(filter);
            }
        }
    }
}
