#version 150

uniform vec4 ColorModulator;

out vec4 fragColor;

void main() {
    // The sky reads as the coldest thing in the picture.
    fragColor = vec4(vec3(0.02), ColorModulator.a);
}
