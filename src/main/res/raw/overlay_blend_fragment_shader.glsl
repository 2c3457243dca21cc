precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D sTexture2;

// Overlay: each new frame adds a tenth to the stored result, a running average of the frames.
void main() {
    gl_FragColor = mix(texture2D(sTexture2, vTextureCoord), texture2D(sTexture, vTextureCoord), 0.1);
}
