#version 330 core

// A triangle over the whole target, at the far plane, so the depth test picks the pixels terrain was drawn on.
void main() {
    vec2 corner = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
    gl_Position = vec4(corner * 2.0 - 1.0, 1.0, 1.0);
}
