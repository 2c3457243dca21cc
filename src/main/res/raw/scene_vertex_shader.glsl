attribute vec4 aPosition;
attribute vec4 aTextureCoord;
uniform mat4 uMVPMatrix;
uniform mat4 uTexMatrix;
// Quad half-size before the matrix.
uniform vec2 uScale;
varying vec2 vTextureCoord;

void main() {
    gl_Position = uMVPMatrix * vec4(aPosition.xy * uScale, 0.0, 1.0);
    vTextureCoord = (uTexMatrix * aTextureCoord).xy;
}
