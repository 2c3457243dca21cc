/*
 * Renders camera frames through an optional effect pass to the screen, and switches effects in
 * response to event-bus messages about long exposure, beautify state and chosen filters. Each
 * frame draws the camera texture into cameraFramebuffer, then, if effectFilter is set, draws that
 * result into effectFramebuffer, and finally draws whichever is current to the view with
 * extraFilter. The event handlers run on background or main threads, so they change effectFilter
 * and the input filter only through tasks queued for the render thread, which run in queue order
 * before the next frame.
 */
package app.render2;

import android.opengl.EGL14;
import android.opengl.GLES20;

import app.render.GlErrorChecker;
import app.render.RenderCallback;
import app.render.TextureFramebuffer;

import render.filter.BeautyFilter;
import render.filter.OneInputFilter;
import render.filter.OverlayFilter;
import render.filter.SceneFilter;
import render.filter.TextureFilter;

import app.dialog2.Logger;

import bus.EventBusHelper;

import camera.CameraSettings;

import app.event.ExposureEvent;

import beauty.BeautifyEvent;
import beauty.BeautifyManager;
import beauty.BeautifyMode;
import beauty.EffectCallback;

import app.exposure.ExposureMode;
import app.exposure.LongExposureController;

import org.greenrobot.eventbus.Subscribe;

import java.nio.FloatBuffer;

import org.greenrobot.eventbus.ThreadMode;

public class LongExposureRenderer extends GlRenderThread {

    /**
     * Offscreen targets created lazily at region size in onDraw and dropped by clearFramebuffers
     * when the region changes.
     */
    public TextureFramebuffer cameraFramebuffer;
    public TextureFramebuffer effectFramebuffer;
    /**
     * Volatile because queued tasks write it while onDraw and drawFilterOutput read it; null means
     * frames go straight from the camera pass to the screen.
     */
    public volatile OneInputFilter effectFilter;

    /**
     * Registers for events, then replays the current state through the matching handler: a saved
     * effect index other than 0 selects the stored effect, otherwise the beautify state is
     * applied.
     */
    public LongExposureRenderer(Object surface, RenderCallback callback) {
        super(surface, new TextureFilter(), callback);
        extraFilter = new OneInputFilter();
        EventBusHelper.register(this);
        if (CameraSettings.getInstance().getEffectIndex() != 0) {
            onMessageEvent(GlErrorChecker.effectForIndex(CameraSettings.getInstance().getEffectIndex()));
        } else {
            onMessageEvent(BeautifyManager.Instance.getState());
        }
    }

    /**
     * Both the effect and the input filter are changed through queued tasks so that the render
     * thread applies them; starting long exposure also resets the saved effect index to 0.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ExposureEvent event) {
        // Lighten and Overlay install a blend filter, and any other mode clears the effect, on
        // the next frame.
        if (event == ExposureEvent.LONG_EXPOSURE_START) {
            ExposureMode mode = LongExposureController.Instance.getMode();
            final OneInputFilter filter;
            switch (mode) {
                case Lighten:
                    filter = new BeautyFilter();
                    break;
                case Overlay:
                    filter = new OverlayFilter();
                    break;
                default:
                    filter = null;
                    break;
            }
            queueOnDraw(new Runnable() {
                @Override
                public void run() {
                    effectFilter = filter;
                }
            });
            setFilter(filter, true);
            CameraSettings.getInstance().setEffectIndex(0);
        } else if (event == ExposureEvent.LONG_EXPOSURE_STOP) {
            queueOnDraw(new Runnable() {
                @Override
                public void run() {
                    effectFilter = null;
                }
            });
            setFilter(null, true);
        }
    }

    /**
     * Any beautify event resets a saved effect index. When the event is enabled, a new SceneFilter
     * replaces the current effect and receives the event's mode; otherwise the effect is cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final BeautifyEvent event) {
        if (CameraSettings.getInstance().getEffectIndex() != 0) {
            CameraSettings.getInstance().setEffectIndex(0);
        }
        if (event.isEnabled()) {
            applyFilter(new SceneFilter(), event.getMode(), true);
        } else {
            queueOnDraw(new Runnable() {
                @Override
                public void run() {
                    effectFilter = null;
                }
            });
            setFilter(null, true);
        }
    }

    /**
     * The task runs on the render thread, so setFilter is called synchronously there. Without
     * force, an existing effect is kept and only its mode changes. The effect must implement
     * EffectCallback for the cast to succeed.
     */
    public final void applyFilter(final OneInputFilter filter, final BeautifyMode mode, final boolean force) {
        queueOnDraw(new Runnable() {
            @Override
            public void run() {
                if (effectFilter == null || force) {
                    effectFilter = filter;
                    setFilter(effectFilter, false);
                }
                if (effectFilter != null) {
                    ((EffectCallback) effectFilter).applyMode(mode);
                }
            }
        });
    }

    /**
     * Turns beautify off first if it is active and queues a clear; the install or clear task
     * queued afterwards therefore runs after it. With a saved effect index of 0, the incoming
     * filter is ignored and the effect is cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OneInputFilter filter) {
        if (BeautifyManager.Instance.isActive()) {
            BeautifyManager.Instance.getState().setActive(false);
            queueOnDraw(new Runnable() {
                @Override
                public void run() {
                    effectFilter = null;
                }
            });
            setFilter(null, true);

        }


        if (CameraSettings.getInstance().getEffectIndex() != 0) {
            queueOnDraw(new Runnable() {
                @Override
                public void run() {
                    effectFilter = filter;
                    setFilter(effectFilter, false);
                }
            });
        } else {
            queueOnDraw(new Runnable() {
                @Override
                public void run() {
                    effectFilter = null;
                    setFilter(null, true);
                }
            });
        }
    }

    @Override
    public void onSurfaceUnavailable() {
        // Called from initialize before the context is made current; it attaches the EGL context
        // to the given surface for on-screen output.
        renderProgram.initOnScreenSurface(surface);
    }

    @Override
    public void onDraw() {
        long t1 = System.currentTimeMillis();

        // Allocated at the current region size, so after clearFramebuffers the next frame creates
        // targets at the new size.
        if (cameraFramebuffer == null) {
            cameraFramebuffer = new TextureFramebuffer(textureWidth, textureHeight);
        }
        cameraFramebuffer.bind();

        cameraFilter.draw(textureId, vertexBuffer, textureBuffer);
        cameraFramebuffer.unbind();

        long t2 = System.currentTimeMillis();

        if (effectFilter != null) {
            if (effectFramebuffer == null) {
                effectFramebuffer = new TextureFramebuffer(textureWidth, textureHeight);
            }
            effectFramebuffer.bind();
            GlErrorChecker.checkGlError("glBindFramebuffer 0");
            // Reads the camera pass output with unflipped coordinates; drawFilterOutput chooses
            // its coordinates according to which pass produced the texture.
            effectFilter.draw(cameraFramebuffer.getTextureId(), vertexBuffer, flippedTextureBufferAlt);
            effectFramebuffer.unbind();
        }

        // The offscreen passes use the region viewport set in run, while the final pass to the
        // screen uses the view size.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        long t3 = System.currentTimeMillis();
        drawFilterOutput(false);
        long t4 = System.currentTimeMillis();

        if (debugEnabled) {
            Logger.logWithClass(this, "draw frame total:" + (t4 - t1) + "camera draw:" + (t2 - t1) + "effect draw:" + (t3 - t2) + "final filter:" + (t4 - t3));
        }
    }

    // Draws the effect output when an effect is active, otherwise the camera output.
    public synchronized void drawFilterOutput(boolean forceFlip) {
        // With forceFlip false, the camera texture is drawn with the vertically flipped
        // coordinates and the effect texture with the unflipped ones; forceFlip true swaps the two
        // choices.
        FloatBuffer textureBuffer;
        int textureId;
        if (effectFilter == null) {
            textureBuffer = forceFlip ? flippedTextureBufferAlt : flippedTextureBuffer;
            textureId = cameraFramebuffer.getTextureId();
        } else {
            textureBuffer = forceFlip ? flippedTextureBuffer : flippedTextureBufferAlt;
            textureId = effectFramebuffer.getTextureId();
        }
        extraFilter.draw(textureId, vertexBuffer, textureBuffer);
    }


    @Override
    public void onRelease() {
        // Called from release on the render thread after the loop ends; it also unregisters from
        // the event bus so that no more filter events arrive.
        if (cameraFramebuffer != null) {
            cameraFramebuffer.release();
        }
        if (effectFramebuffer != null) {
            effectFramebuffer.release();
        }
        EventBusHelper.unregister(this);
    }

    @Override
    public int[] getEglConfig() {
        // RGBA at 8 bits per channel, ES 2.0 renderable, with no depth or stencil buffer, which
        // matches run disabling depth testing; EGL_NONE ends the attribute list.
        return new int[]{
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_NONE
        };
    }

    @Override
    public void releaseFilters() {
        super.releaseFilters();
    }

    @Override
    public void clearFramebuffers() {
        // Drops the references only; onDraw recreates both targets at the current region size when
        // they are next needed.
        cameraFramebuffer = null;
        effectFramebuffer = null;
    }
}
