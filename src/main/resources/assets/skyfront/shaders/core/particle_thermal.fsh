#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    float alpha = texture(Sampler0, texCoord0).a * vertexColor.a * ColorModulator.a;
    if (alpha < 0.1) {
        discard;
    }
    bool hot = vertexColor.r > 0.98 && vertexColor.g < 0.01;
    fragColor = vec4(vec3(hot ? vertexColor.b : 0.1), alpha);
}
