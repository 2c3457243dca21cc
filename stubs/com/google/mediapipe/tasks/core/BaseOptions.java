// Stand-in for MediaPipe tasks-vision (com.google.mediapipe), not served by any registry; its
// face/object detection models cannot be had. Own small replacement with the called members only.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    public final Delegate delegate;
    public final String modelAssetPath;

    BaseOptions(Delegate delegate, String modelAssetPath) {
        this.delegate = delegate;
        this.modelAssetPath = modelAssetPath;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Delegate delegate = Delegate.CPU;
        private String modelAssetPath;

        public Builder setDelegate(Delegate delegate) {
            this.delegate = delegate;
            return this;
        }

        public Builder setModelAssetPath(String path) {
            this.modelAssetPath = path;
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions(delegate, modelAssetPath);
        }
    }
}
