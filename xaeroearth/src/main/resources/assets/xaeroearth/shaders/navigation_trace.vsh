#version 330 core

// Route trace, goal marker and map marks: position relative to the camera, then the route length along the trace
// (or a negative style code) and the edge value (or a mark's 24-bit tint).
layout(location = 0) in vec3 Position;
layout(location = 2) in vec2 Route;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec2 route;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    route = Route;
}
