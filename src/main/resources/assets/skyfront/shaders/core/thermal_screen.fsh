#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform float ambientTemp;
uniform float Time;
uniform float UseMask;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 picture = texture(Sampler0, texCoord).rgb;
    float grey = dot(picture, vec3(0.299, 0.587, 0.114));
    float hot = texture(Sampler1, texCoord).r * UseMask;
    float noise = fract(sin(dot(texCoord * 512.0 + Time, vec2(12.9898, 78.233))) * 43758.5453);
    float heat = max(ambientTemp + grey * 0.2, hot) + (noise - 0.5) * 0.02;
    fragColor = vec4(vec3(clamp(heat, 0.0, 1.0)), 1.0);
}
