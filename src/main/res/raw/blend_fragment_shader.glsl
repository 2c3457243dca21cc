precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
uniform sampler2D sTexture2;

// Lighten: the brighter of the new frame and the stored result.
void main() {
    gl_FragColor = max(texture2D(sTexture, vTextureCoord), texture2D(sTexture2, vTextureCoord));
}
