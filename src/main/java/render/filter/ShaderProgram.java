/*
 * Base for GL filters. It loads shader text from raw resources at construction, builds the program
 * in onInit, and defers GL work through a queue that draw calls drain. init calls onInit, sets
 * initialized, then calls onInitialized; destroy clears the flag, deletes the program, then calls
 * onDestroy.
 */
package render.filter;

import android.opengl.GLES20;

import app.render.GlErrorChecker;
import app.res.RawResources;

import java.nio.FloatBuffer;
import java.util.LinkedList;

public abstract class ShaderProgram {

    public static int defaultVertexShader = RawResources.defaultVertexShader;
    public static int defaultFragmentShader = RawResources.oesFragmentShader;

    public final String vertexShaderSource;
    public final String fragmentShaderSource;

    /**
     * Guarded by its own monitor, so any thread may queue work; only runPendingTasks runs it, in
     * first-in first-out order.
     */
    public final LinkedList<Runnable> pendingTasks = new LinkedList<>();

    public int programId;
    public int textureLocation;
    public int positionLocation;
    public int texCoordLocation;
    public boolean initialized;

    public int outputWidth;
    public int outputHeight;

    public ShaderProgram(int vertexShaderId, int fragmentShaderId){
        vertexShaderSource = GlErrorChecker.loadRawText(vertexShaderId);
        fragmentShaderSource = GlErrorChecker.loadRawText(fragmentShaderId);
    }

    /**
     * The program is deleted before subclass cleanup runs.
     */
    public final void destroy() {
        initialized = false;
        GLES20.glDeleteProgram(programId);
        onDestroy();
    }

    public final void init() {
        onInit();
        initialized = true;
        onInitialized();
    }

    public abstract void onInit();
    public void onInitialized() {
    }

    public void onOutputSizeChanged(int width, int height){
        outputWidth = width;
        outputHeight = height;
    }

    public void runOnDraw(Runnable runnable){
        synchronized (pendingTasks){
            pendingTasks.addLast(runnable);
        }
    }

    /**
     * Holds the lock while tasks run. A task that queues another from the same thread re-enters
     * the lock, and the loop runs the new task in the same pass.
     */
    public void runPendingTasks(){
        synchronized (pendingTasks){
            while (!pendingTasks.isEmpty()){
                pendingTasks.removeFirst().run();
            }
        }
    }

    public void onDestroy(){
    }

    public int getProgramId() {
        return programId;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * glUniform writes to the program in use, so the value is queued for a draw call; the shown
     * subclasses drain the queue right after glUseProgram.
     */
    public void setFloat(final int location, final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, value);
                GlErrorChecker.checkGlError("setFloat");
            }
        });
    }

    /**
     * The array is wrapped only when the task runs, so any changes made to it before then are
     * seen.
     */
    public void setFloatVec2(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    public void setInteger(final int location, final int value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1i(location, value);
                GlErrorChecker.checkGlError("setInteger");
            }
        });
    }
}
