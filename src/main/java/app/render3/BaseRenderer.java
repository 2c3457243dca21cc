/*
 * Base GLSurfaceView renderer that makes each frame in two passes: a subclass draws into an
 * offscreen ViewFrame, then a Scene copies that frame's texture onto the screen. The frame and
 * scene are built in onSurfaceCreated, so the other callbacks rely on GLSurfaceView calling it
 * first. Tasks queued in pendingTasks run on the GL thread before each frame is drawn.
 */
package app.render3;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.scene.Scene;

public abstract class BaseRenderer implements GLSurfaceView.Renderer {

    public ViewFrame frame;
    public Scene scene;
    public final Queue<Runnable> pendingTasks = new LinkedList<>();

    public BaseRenderer() {
    }

    public abstract void drawFrame(ViewFrame frame);

    public abstract void onResize(int width, int height);

    public abstract void onConfigCreated(EGLConfig config);

    @Override
    public final void onDrawFrame(GL10 gl) {
        // The lock is shared with any thread that adds tasks, and the whole queue is drained so
        // that every task queued so far runs before this frame.
        synchronized (pendingTasks) {
            while (!pendingTasks.isEmpty()) {
                pendingTasks.poll().run();
            }
        }

        frame.bind();
        drawFrame(frame);
        // Binding framebuffer 0 sends the following clear and scene draw to the window surface,
        // not to the offscreen frame.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        scene.draw(frame.getTextureId(), null, null);
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        frame.setSize(width, height);
        scene.setSize(width, height);
        onResize(width, height);
        GLES20.glViewport(0, 0, frame.getWidth(), frame.getHeight());
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Built here because GL objects need the context that exists only once the surface has
        // been created.
        frame = new ViewFrame();
        scene = new Scene();
        scene.init();
        onConfigCreated(config);
    }

    @Override
    public void finalize() {
    }
}
