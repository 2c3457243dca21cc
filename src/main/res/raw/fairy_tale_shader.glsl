precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
// Lookup table: 64x64 pixels holding a 4x4 grid of 16x16 tiles. Tile n is blue level n / 15;
// inside a tile, x is red and y is green.
uniform sampler2D inputImageTexture2;

vec2 tileCoord(float blueTile, vec3 colour) {
    float row = floor(blueTile / 4.0);
    float column = blueTile - row * 4.0;
    vec2 inTile = (colour.rg * 15.0 + 0.5) / 64.0;
    return vec2(column, row) * 0.25 + inTile;
}

void main() {
    vec4 colour = texture2D(sTexture, vTextureCoord);
    float blue = colour.b * 15.0;
    vec3 low = texture2D(inputImageTexture2, tileCoord(floor(blue), colour.rgb)).rgb;
    vec3 high = texture2D(inputImageTexture2, tileCoord(ceil(blue), colour.rgb)).rgb;
    gl_FragColor = vec4(mix(low, high, fract(blue)), colour.a);
}
