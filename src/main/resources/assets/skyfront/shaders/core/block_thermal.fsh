#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;

uniform float biomeTemp;
uniform float ambientTemp;
uniform float weatherMod;
uniform float gameTime;
uniform int frameCount;

// Grey level of a surface at the given heat, with a little sensor noise.
vec4 thermal(float heat, float alpha) {
    float noise = fract(sin(dot(gl_FragCoord.xy + float(frameCount), vec2(12.9898, 78.233))) * 43758.5453);
    float day = 0.5 + 0.5 * sin(gameTime * 6.2831853);
    float t = heat + (noise - 0.5) * 0.02 + day * 0.02 * biomeTemp;
    return vec4(vec3(clamp(t, 0.0, 1.0)), alpha);
}

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 colour = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    if (colour.a < 0.1) {
        discard;
    }
    float grey = dot(colour.rgb, vec3(0.299, 0.587, 0.114));
    fragColor = thermal(ambientTemp * weatherMod + grey * 0.05, colour.a);
}
