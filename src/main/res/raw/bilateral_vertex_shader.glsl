attribute vec4 aPosition;
attribute vec4 aTextureCoord;
uniform float texelWidthOffset;
uniform float texelHeightOffset;
// 1: first pass, across; 2: second pass, down.
uniform int filterIndex;
varying vec2 vTextureCoord;
varying vec2 vStep;

void main() {
    gl_Position = aPosition;
    vTextureCoord = aTextureCoord.xy;
    if (filterIndex == 2) {
        vStep = vec2(0.0, texelHeightOffset);
    } else {
        vStep = vec2(texelWidthOffset, 0.0);
    }
}
