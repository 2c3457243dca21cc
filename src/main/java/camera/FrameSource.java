package camera;

/**
 * A camera that hands out preview frames in NV21 buffers the listener returns for reuse.
 */
public interface FrameSource {

    interface FrameListener {
        void onFrame(byte[] frame, FrameBuffer source);
    }

    interface FrameBuffer {
        /**
         * Gives a frame buffer back to the camera to be filled again.
         */
        void addCallbackBuffer(byte[] buffer);
    }
}
