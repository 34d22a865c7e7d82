#version 150

uniform sampler2D Sampler0;
uniform float Time;
uniform float Interference;
uniform float Burst;
uniform float Stripes;
uniform float StaticOnly;
uniform float Stage;
uniform float SyncShift;
uniform float SyncRoll;
uniform vec4 FeedRect;

in vec2 texCoord;

out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

void main() {
    if (texCoord.x < FeedRect.x || texCoord.y < FeedRect.y || texCoord.x > FeedRect.z || texCoord.y > FeedRect.w) {
        fragColor = vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }
    vec2 uv = vec2(fract(texCoord.x + SyncShift), fract(texCoord.y + SyncRoll));
    vec3 picture = texture(Sampler0, uv).rgb;
    float snow = hash(texCoord * 512.0 + Time);
    float stripe = step(0.5, fract(texCoord.y * 40.0 + Time)) * Stripes;
    float noise = clamp(Interference + Burst + Stage * 0.25, 0.0, 1.0);
    vec3 colour = mix(picture, vec3(snow), noise) + stripe;
    fragColor = vec4(mix(colour, vec3(snow), StaticOnly), 1.0);
}
