precision mediump float;
varying vec2 vTextureCoord;
varying vec2 vTextureCoord2;
uniform sampler2D sTexture;
// The bilateral-filtered image.
uniform sampler2D inputImageTexture2;
// 0 keeps the original, 1 takes the smoothed image.
uniform float smoothDegree;
// Above 1, brightens along a log curve: log(1 + c * (logValue - 1)) / log(logValue).
uniform float logValue;

void main() {
    vec4 original = texture2D(sTexture, vTextureCoord);
    vec4 smoothed = texture2D(inputImageTexture2, vTextureCoord2);
    vec3 rgb = mix(original.rgb, smoothed.rgb, smoothDegree);
    if (logValue > 1.0) {
        rgb = log(vec3(1.0) + rgb * (logValue - 1.0)) / log(logValue);
    }
    gl_FragColor = vec4(rgb, original.a);
}
