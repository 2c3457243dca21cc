precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;

// A soft S curve: half of the image plus half of smoothstep of it.
void main() {
    vec4 colour = texture2D(sTexture, vTextureCoord);
    vec3 curved = smoothstep(0.0, 1.0, colour.rgb);
    gl_FragColor = vec4(mix(colour.rgb, curved, 0.5), colour.a);
}
