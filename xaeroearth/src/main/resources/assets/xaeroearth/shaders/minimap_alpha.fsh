#version 330 core

out vec4 fragColor;

// Only alpha is written: terrain pixels become opaque.
void main() {
    fragColor = vec4(0.0, 0.0, 0.0, 1.0);
}
