#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform float Lines;
uniform float Block;
uniform float Lost;
uniform float Gop;
uniform float Repeat;
uniform ivec2 ScreenSize;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 size = vec2(ScreenSize);
    vec2 lines = vec2(Lines * size.x / size.y, Lines);
    vec2 uv = (floor(texCoord * lines) + 0.5) / lines;
    vec2 block = floor(texCoord * size / max(Block, 1.0));
    float broken = step(fract(sin(dot(block + Gop, vec2(12.9898, 78.233))) * 43758.5453), Lost);
    vec4 fresh = texture(Sampler0, uv);
    vec4 shown = texture(Sampler1, texCoord);
    fragColor = vec4(mix(fresh, shown, max(broken, Repeat)).rgb, 1.0);
}
