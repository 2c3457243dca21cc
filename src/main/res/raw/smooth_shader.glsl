precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
// One texel across and down.
uniform vec2 singleStepOffset;
// 0 keeps the image, 1 takes the blur.
uniform float strength;

// Mixes the image with the mean of its 3x3 neighbourhood, less where the neighbourhood differs
// from the centre, so edges stay.
void main() {
    vec4 centre = texture2D(sTexture, vTextureCoord);
    vec3 sum = vec3(0.0);
    for (int x = -1; x <= 1; x++) {
        for (int y = -1; y <= 1; y++) {
            sum += texture2D(sTexture, vTextureCoord + singleStepOffset * vec2(float(x), float(y))).rgb;
        }
    }
    vec3 mean = sum / 9.0;
    float edge = clamp(distance(mean, centre.rgb) * 4.0, 0.0, 1.0);
    gl_FragColor = vec4(mix(centre.rgb, mean, strength * (1.0 - edge)), centre.a);
}
