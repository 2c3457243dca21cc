precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
// 0 leaves shadows as they are, higher lifts them.
uniform float shadows;
// 1 leaves highlights as they are, higher brightens them, lower darkens them.
uniform float highlights;

void main() {
    vec4 colour = texture2D(sTexture, vTextureCoord);
    float luminance = dot(colour.rgb, vec3(0.299, 0.587, 0.114));
    float shadowWeight = 1.0 - smoothstep(0.0, 0.5, luminance);
    float highlightWeight = smoothstep(0.5, 1.0, luminance);
    float target = luminance + 0.25 * (shadows * shadowWeight + (highlights - 1.0) * highlightWeight);
    vec3 rgb = colour.rgb * (clamp(target, 0.0, 1.0) / max(luminance, 0.001));
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), colour.a);
}
