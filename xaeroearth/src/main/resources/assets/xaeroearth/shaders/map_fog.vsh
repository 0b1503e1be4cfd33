#version 330 core

// x: target aspect, y: 1 in caves, z: the NDC depth of pixels nothing was drawn on.
uniform vec4 FogView;

out vec2 screen;

void main() {
    vec2 corner = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
    screen = corner * vec2(FogView.x, 1.0);
    gl_Position = vec4(corner * 2.0 - 1.0, FogView.z, 1.0);
}
