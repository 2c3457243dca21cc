/*
 * Exposes native face routines as static methods whose bodies live in the FaceSDK_java library.
 */
package com.mimetro.jni;

import android.content.res.AssetManager;

public class FaceSchedule {

    static {
        // Runs once when the class initializes, so the library must be loadable before any method
        // here is called, or initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("FaceSDK_java");
    }

    public static native float[] detect(byte[] buf);

    public static native void init(AssetManager assetManager,int format,int threadNum,
                                   int faceNum, int orientation,
                                   String detectModel, String landmarkModel,
                                   String blazeFaceModel, String faceBlendShapeModel);

    public static native void release();

    public static native void setFunc(String flags);

    public static native void setOri(int orientation,boolean flip,int screenWidth,int screenHeight);

}
