#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;

// Opaque copy of the camera image, for read-back.
void main() {
    gl_FragColor = vec4(texture2D(sTexture, vTextureCoord).rgb, 1.0);
}
