precision mediump float;
varying vec2 vTextureCoord;
varying vec2 vStep;
uniform sampler2D sTexture;
uniform float distanceNormalizationFactor;

// Nine taps along vStep; each tap's Gaussian weight is lowered by its colour distance from the
// centre, so edges stay sharp.
void addTap(float offset, float gaussian, vec4 centre, inout vec4 sum, inout float norm) {
    vec4 tap = texture2D(sTexture, vTextureCoord + vStep * offset);
    float weight = gaussian * (1.0 - min(distance(centre, tap) * distanceNormalizationFactor, 1.0));
    sum += tap * weight;
    norm += weight;
}

void main() {
    vec4 centre = texture2D(sTexture, vTextureCoord);
    vec4 sum = centre * 0.18;
    float norm = 0.18;
    addTap(-4.0, 0.05, centre, sum, norm);
    addTap(-3.0, 0.09, centre, sum, norm);
    addTap(-2.0, 0.12, centre, sum, norm);
    addTap(-1.0, 0.15, centre, sum, norm);
    addTap(1.0, 0.15, centre, sum, norm);
    addTap(2.0, 0.12, centre, sum, norm);
    addTap(3.0, 0.09, centre, sum, norm);
    addTap(4.0, 0.05, centre, sum, norm);
    gl_FragColor = sum / norm;
}
