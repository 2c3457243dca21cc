/*
 * Runs an OpenGL ES 2.0 render loop on its own thread for subclasses that supply the EGL config,
 * the surface setup and the per-frame drawing. run() creates the EGL context and buffers once,
 * then repeatedly draws one frame under RenderManager.LOCK, swaps buffers and blocks in wait()
 * until notified, and releases GL resources after stopped is set. Other threads change GL state by
 * queuing Runnables into runOnDraw or runOnDrawEnd, which drawFrame drains on the render thread
 * before and after onDraw. Filters, texture coordinates and the region size are shared fields read
 * by the subclass's onDraw.
 */
package app.render2;

import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import app.dialog2.Logger;

import app.render.EglContextManager;
import app.render.GlErrorChecker;
import app.render.OutputListener;
import app.render.RenderCallback;
import app.render.Rotation;
import app.render.TextureRotationUtil;

import render.filter.OneInputFilter;
import render.filter.TextureFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

public abstract class GlRenderThread extends Thread {

    public interface FrameListener {

    }

    public OneInputFilter inputFilter;
    public OneInputFilter extraFilter;
    public TextureFilter cameraFilter;

    public EglContextManager renderProgram;

    public boolean debugEnabled = false;

    /**
     * Size of the offscreen region the filters render at; it is set through setRegionSize and used
     * as the viewport before each frame is drawn.
     */
    public int textureWidth;
    public int textureHeight;
    public int pixelFormat = 12610;


    public int offsetX;
    public int offsetY;

    /**
     * Size of the on-screen output, 1920x1080 until setViewport is called.
     */
    public int viewWidth = 1920;
    public int viewHeight = 1080;
    public boolean paused = false;

    public Rotation rotation = Rotation.NORMAL;
    public int colorDepth = 8;
    public int textureId = 0;
    public long lastTimestamp = -1l;
    public boolean stopped = false;

    public OutputListener outputListener;

    /**
     * Tasks queued from any thread and run on the render thread; each queue is locked on itself
     * both when adding and when draining.
     */
    public final Queue<Runnable> runOnDraw;
    public final Queue<Runnable> runOnDrawEnd;

    public RenderCallback renderCallback;

    public Object surface;
    public boolean flipHorizontal;
    public boolean flipVertical;

    /**
     * Direct float buffers in native byte order, created in initBuffers; flippedTextureBuffer
     * holds NORMAL coordinates flipped vertically and flippedTextureBufferAlt unflipped ones, and
     * neither is rewritten afterwards.
     */
    public FloatBuffer vertexBuffer;
    public FloatBuffer textureBuffer;
    public FloatBuffer flippedTextureBuffer;
    public FloatBuffer flippedTextureBufferAlt;


    public GlRenderThread(Object surface, TextureFilter textureFilter, RenderCallback callback) {
        this.surface = surface;
        renderCallback = callback;
        cameraFilter = textureFilter;
        runOnDraw = new LinkedList<Runnable>();
        runOnDrawEnd = new LinkedList<Runnable>();
    }

    /**
     * Only a real size change does anything. The new size is stored at once, but filter resizing
     * and clearFramebuffers are deferred to the render thread because they touch GL state. For
     * example, going from 1280x720 to 1920x1080 queues one task, and a repeat call with 1920x1080
     * queues nothing.
     */
    public void setRegionSize(final int wid, final int hei) {
        if (textureWidth != wid || textureHeight != hei) {
            textureWidth = wid;
            textureHeight = hei;
            queueOnDraw(new Runnable() {

                @Override
                public void run() {
                    if (inputFilter != null) {
                        inputFilter.onOutputSizeChanged(wid, hei);
                    }
                    if (cameraFilter != null) {
                        cameraFilter.onOutputSizeChanged(wid, hei);
                    }
                    clearFramebuffers();
                }
            });
            Log.d("", "set regionwidth:" + wid + "height:" + hei);
        }
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Called from run() on the render thread after the loop exits; it dereferences the buffers and
     * renderProgram, so initialize and initBuffers must have run. It deletes the camera texture,
     * releases an Android Surface if one was given, then lets the subclass free its own resources.
     */
    public void release() {
        vertexBuffer.clear();
        textureBuffer.clear();
        renderProgram.release();
        int[] textures = new int[1];
        textures[0] = textureId;
        GLES20.glDeleteTextures(1, textures, 0);
        if (surface != null && surface instanceof Surface) {
            ((Surface) surface).release();
        }
        surface = null;
        onRelease();
    }

    public abstract void clearFramebuffers();

    public abstract void onSurfaceUnavailable();

    public abstract void onRelease();

    public abstract void onDraw();

    public abstract int[] getEglConfig();

    // full-screen quad as a triangle strip
    public static float[] VERTICES = {
            -1.0f, -1.0f,  // Position 0
            1.0f, -1.0f,   // Position 1
            -1.0f, 1.0f,   // Position 2
            1.0f, 1.0f     // Position 3
    };


    /**
     * Rebuilds textureBuffer from the current rotation and flip flags; it does nothing before
     * initBuffers has allocated the buffer, and setFlip alone does not call it.
     */
    public void updateTextureBuffer() {
        float[] textureCords = TextureRotationUtil.getTextureCoords
                (rotation, flipHorizontal, flipVertical);
        if (textureBuffer != null) {
            textureBuffer.clear();
            textureBuffer.put(textureCords).position(0);
        }
    }

    /**
     * Queued setup tasks run before the clear so that filter and framebuffer changes apply to this
     * frame; end tasks run after onDraw.
     */
    public void drawFrame() {
        runAll(runOnDraw);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        onDraw();
        runAll(runOnDrawEnd);
    }

    /**
     * Setting stopped makes the loop in run exit after the current iteration, and the super call
     * wakes the thread out of wait(). isInterrupted reports this flag, not the thread's interrupt
     * status.
     */
    @Override
    public void interrupt() {
        stopped = true;
        super.interrupt();
    }

    @Override
    public boolean isInterrupted() {
        return stopped;
    }

    public OneInputFilter getFilter() {
        return inputFilter;
    }

    public int getWidth() {
        return viewWidth;
    }

    public int getHeight() {
        return viewHeight;
    }

    public int getRegionWidth() {
        return textureWidth;
    }

    public int getRegionHeight() {
        return textureHeight;
    }

    public boolean shouldSwap() {
        return true;
    }

    /**
     * Initializes each non-null filter that reports it is not yet initialized; run calls this
     * every frame so that filters assigned from other threads get their GL state created on the
     * render thread.
     */
    public void releaseFilters() {
        if (inputFilter != null && !inputFilter.isInitialized()) {
            inputFilter.init();

        }
        if (cameraFilter != null && !cameraFilter.isInitialized()) {
            cameraFilter.init();
        }
        if (extraFilter != null && !extraFilter.isInitialized()) {
            extraFilter.init();
        }
    }

    /**
     * Creates the EGL context from the subclass config, lets the subclass attach its surface
     * through onSurfaceUnavailable, and only then makes the context current, so later GL calls
     * target that surface. An unpack alignment of 4 means uploaded texture rows are read with
     * 4-byte row padding.
     */
    public void initialize() {
        renderProgram = new EglContextManager(getEglConfig());
        renderProgram.initContext();
        onSurfaceUnavailable();
        renderProgram.makeCurrent();
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
    }

    /**
     * Each buffer is sized as its float count times 4 bytes; for VERTICES that is 8 floats, or 32
     * bytes.
     */
    public void initBuffers() {
        // buffer holding the vertices
        vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(VERTICES).position(0);


        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_COORDINATES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        flippedTextureBufferAlt = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_COORDINATES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        flippedTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_COORDINATES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        float[] textureCords = TextureRotationUtil.getTextureCoords
                (Rotation.NORMAL, false, true);
        flippedTextureBuffer.put(textureCords).position(0);
        textureCords = TextureRotationUtil.getTextureCoords
                (Rotation.NORMAL, false, false);
        flippedTextureBufferAlt.put(textureCords).position(0);
    }

    /**
     * Holds this thread's monitor for its whole life except while in wait(), so another thread
     * must synchronize on this object and call notify before the next frame is drawn. While
     * paused, no frame is drawn but the loop still waits. An InterruptedException is swallowed and
     * the loop checks stopped again.
     */
    @Override
    public synchronized void run() {
        initialize();
        initBuffers();
        updateTextureBuffer();
        genTexture();

        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        while (!stopped) {
            try {
                if (!paused) {
                    long t1 = Logger.timestamp();
                    long t4, t8, t2, t3, t5;
                    // Drawing and the draw callbacks are serialized with other users of
                    // RenderManager.LOCK; the buffer swap happens outside the lock.
                    synchronized (RenderManager.LOCK) {
                        if (renderCallback != null) {
                            renderCallback.onDrawStart(textureId);
                        }
                        t2 = Logger.timestamp();

                        releaseFilters();
                        // Filters draw into offscreen targets at region size; a subclass may reset
                        // the viewport for its final on-screen pass.
                        GLES20.glViewport(0, 0, textureWidth, textureHeight);
                        t3 = Logger.timestamp();

                        drawFrame();
                        t4 = Logger.timestamp();

                        if (renderCallback != null) {
                            renderCallback.onDrawEnd();
                        }
                    }

                    t5 = Logger.timestamp();

                    if (shouldSwap()) {
                        renderProgram.swapBuffers();
                    }
                    t8 = Logger.timestamp();

                    if (debugEnabled) {
                        Logger.logWithClass(this, "render time cost:pre draw:" + (t2 - t1) + "init filter:" + (t3 - t2) + "draw frame:" + (t4 - t3) + "return listener" + (t5 - t4) + "swap buffer:" + (t8 - t5));
                    }
                }
                wait();

            } catch (InterruptedException ignored) {
            }
        }
        release();
    }

    /**
     * Drains the queue in FIFO order while holding its lock, so other threads that try to queue
     * wait until it is empty. A task that queues into the same queue on this thread is run in the
     * same pass, because the lock is reentrant.
     */
    public void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    public void queueOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.add(runnable);
        }
    }

    public void queueOnDrawEnd(final Runnable runnable) {
        synchronized (runOnDrawEnd) {
            runOnDrawEnd.add(runnable);
        }
    }


    public void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Must run on the render thread because it destroys the old filter's GL state and initializes
     * the new filter's; passing null only destroys the old filter. The new filter is sized to the
     * current region.
     */
    public void setFilterNow(OneInputFilter filter) {
        OneInputFilter oldFilter = inputFilter;
        inputFilter = filter;
        if (oldFilter != null) {
            oldFilter.destroy();
        }
        if (inputFilter != null) {
            inputFilter.init();
            GLES20.glUseProgram(inputFilter.getProgramId());
            inputFilter.onOutputSizeChanged(textureWidth, textureHeight);
        }
    }

    /**
     * With async true the swap is deferred to the start of the next frame, which is the form to
     * use from other threads; with false it runs immediately on the caller's thread.
     */
    public void setFilter(final OneInputFilter filter, boolean async) {
        if (async) {
            queueOnDraw(new Runnable() {
                @Override
                public void run() {
                    setFilterNow(filter);
                }
            });
        } else {
            setFilterNow(filter);
        }
    }

    public void setRenderListener(FrameListener listener) {
    }



    public void setOutputListener(OutputListener outputListener) {
        this.outputListener = outputListener;
    }

    public void setFlip(boolean flipHorizontal, boolean flipVertical) {
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    /**
     * Stores the new texture in textureId, which run passes to onDrawStart and which subclasses
     * draw from.
     */
    public int genTexture() {
        textureId = GlErrorChecker.createTexture();
        return textureId;
    }
}
