precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
// Factors; 1 leaves the image unchanged.
uniform float saturation;
uniform float brightness;
uniform float contrast;

void main() {
    vec4 colour = texture2D(sTexture, vTextureCoord);
    vec3 rgb = colour.rgb * brightness;
    float luminance = dot(rgb, vec3(0.299, 0.587, 0.114));
    rgb = mix(vec3(luminance), rgb, saturation);
    rgb = (rgb - 0.5) * contrast + 0.5;
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), colour.a);
}
