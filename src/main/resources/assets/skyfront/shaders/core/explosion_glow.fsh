#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform mat4 InvProjView;
uniform float Ambient;
uniform float Night;
uniform float Exposure;
uniform float UseDepth;
uniform float Aspect;
uniform vec4 Light0;
uniform vec4 Color0;
uniform vec4 Light1;
uniform vec4 Color1;
uniform vec4 Light2;
uniform vec4 Color2;
uniform vec4 Light3;
uniform vec4 Color3;
uniform vec4 Sun;
uniform vec4 SunColor;

in vec2 texCoord;

out vec4 fragColor;

// Light of one burst (xyz camera-relative, w fireball radius) at point p.
vec3 burst(vec3 p, vec4 light, vec4 color) {
    vec3 d = light.xyz - p;
    return color.rgb / (dot(d, d) + light.w * light.w);
}

void main() {
    vec4 picture = texture(Sampler0, texCoord);
    float depth = mix(1.0, texture(Sampler1, texCoord).r, UseDepth);
    vec4 world = InvProjView * vec4(texCoord * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    vec3 p = world.xyz / world.w;
    vec3 lit = burst(p, Light0, Color0) + burst(p, Light1, Color1)
            + burst(p, Light2, Color2) + burst(p, Light3, Color3);
    vec3 colour = picture.rgb + picture.rgb * lit * Exposure * (1.0 - Ambient + Night);
    vec2 off = (texCoord - Sun.xy) * vec2(Aspect, 1.0);
    colour += SunColor.rgb * Sun.w * max(0.0, 1.0 - length(off) / max(SunColor.a, 0.0001));
    fragColor = vec4(colour, 1.0);
}
