/*
 * Holds face-processing settings as a fluent builder: create() returns a fresh instance, and each
 * setter assigns its fields and returns the same object so calls chain. Until set, the function
 * list is empty, the image format is null, sizes are zero and the handle mode is Camera.
 */
package com.mimetro;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

public class AndroidConfig {
    @Keep
    public enum Func {
        Detect, Landmark, Attribution, BlazeFace, FaceMesh
    }
    @Keep
    public enum ImageFormat {
        YUV_NV21, RGB, RGBA, GRAY
    }
    @Keep
    public enum HandleMode {
        Normal, Camera
    }

    public List<Func> funcs = new ArrayList<>();
    public ImageFormat imageFormat;
    public int previewWidth;
    public int previewHeight;
    public int outputWidth;
    public int outputHeight;
    /**
     * Only useNormalMode changes this, and no setter switches it back to Camera.
     */
    public HandleMode handleMode = HandleMode.Camera;

    public static AndroidConfig create() {
        return new AndroidConfig();
    }

    public AndroidConfig addFunc(Func func) {
        this.funcs.add(func);
        return this;
    }

    public AndroidConfig setImageFormat(ImageFormat imageFormat) {
        this.imageFormat = imageFormat;
        return this;
    }
    public AndroidConfig useNormalMode() {
        this.handleMode = HandleMode.Normal;
        return this;
    }

    public AndroidConfig setPreviewSize(int width,int height) {
        this.previewWidth = width;
        this.previewHeight = height;
        return this;
    }

    public AndroidConfig setOutputSize(int width,int height) {
        this.outputWidth = width;
        this.outputHeight = height;
        return this;
    }

    /**
     * Appends rather than replaces, so calling it twice, or after addFunc(Detect), leaves
     * duplicate entries in funcs.
     */
    public AndroidConfig useDefaultFuncs() {
        this.addFunc(Func.Detect)
                .addFunc(Func.Landmark);
        return this;
    }
}
