/*
 * Picks an EGL config in two steps. eglChooseConfig first returns every config that meets the
 * spec's minimums. Then the first config in that list with exactly the requested RGBA sizes, and
 * at least the requested depth and stencil, is chosen. For version 2 the spec also asks for an ES
 * 2 renderable type.
 */
package app.render3;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Simplify the process of selecting an ConfigSpec to meet the requirements of an application.
 */
public class ConfigSpecChooser implements GLSurfaceView.EGLConfigChooser {

    public final int[] configSpec;
    public final int redSize;
    public final int greenSize;
    public final int blueSize;
    public final int alphaSize;
    public final int depthSize;
    public final int stencilSize;

    public ConfigSpecChooser(boolean depth, int version) {
        // The defaults are 8-bit RGB, no alpha and no stencil, with a 16-bit depth buffer only if
        // depth is true.
        this(8, 8, 8, 0, depth ? 16 : 0, 0, version);
    }

    /**
     * The first match in list order wins. Colour sizes must match exactly, while depth and stencil
     * only need to meet the minimum. Returns null if nothing qualifies.
     */
    public final EGLConfig chooseMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        for (EGLConfig config : configs) {
            int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
            if ((d >= depthSize) && (s >= stencilSize)) {
                int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                if ((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
                    return config;
                }
            }
        }
        return null;
    }

    public final int[] withRenderableType(int[] configSpec, int version) {
        if (version != 2) {
            return configSpec;
        }
        int len = configSpec.length;
        int[] newConfigSpec = new int[len + 2];
        // Only len−1 elements are copied, which drops the trailing EGL_NONE. The new pair and a
        // fresh terminator go in its place, so a 13-element spec becomes 15.
        System.arraycopy(configSpec, 0, newConfigSpec, 0, len - 1);
        newConfigSpec[len - 1] = 12352; /* EGL_RENDERABLE_TYPE */
        newConfigSpec[len] = 4; /* EGL_OPENGL_ES2_BIT */
        newConfigSpec[len + 1] = EGL10.EGL_NONE;
        return newConfigSpec;
    }

    public final int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
        int[] value = new int[1];
        // A failed attribute query returns defaultValue. With 0 as the default, a config can then
        // still pass the depth and stencil minimums of 0.
        if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
            return value[0];
        }
        return defaultValue;
    }

    public ConfigSpecChooser(int redSize, int greenSize, int blueSize, int alphaSize,
                              int depthSize, int stencilSize, int version) {
        this.configSpec = withRenderableType(new int[]{EGL10.EGL_RED_SIZE, redSize, EGL10.EGL_GREEN_SIZE, greenSize,
                EGL10.EGL_BLUE_SIZE, blueSize, EGL10.EGL_ALPHA_SIZE, alphaSize, EGL10.EGL_DEPTH_SIZE,
                depthSize, EGL10.EGL_STENCIL_SIZE, stencilSize, EGL10.EGL_NONE}, version);
        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.alphaSize = alphaSize;
        this.depthSize = depthSize;
        this.stencilSize = stencilSize;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Get the number of minimally matching ConfigSpecs
        int[] num_config = new int[1];
        // The first call passes no array and only reports how many configs match, so the array can
        // be sized exactly.
        if (!egl.eglChooseConfig(display, configSpec, null, 0, num_config)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        int numConfigs = num_config[0];
        if (numConfigs <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        // Allocate then read the array of minimally matching ConfigSpecs
        EGLConfig[] configs = new EGLConfig[numConfigs];
        if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config)) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }
        // Select an ConfigSpec from the array that most closely matches the minimum sizes specified
        EGLConfig config = chooseMatchingConfig(egl, display, configs);
        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        }

        return config;
    }
}
