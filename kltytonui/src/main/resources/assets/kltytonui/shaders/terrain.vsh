#version 330 core

layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 UV0;
layout(location = 3) in ivec2 UV2;
layout(location = 4) in vec3 Normal;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
// x: sky brightness, y: chunk mask.
uniform vec4 TerrainParams;

out vec4 vertexColor;
out vec2 faceCoord;
out vec2 tilePosition;
out float light;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    // Sunlight from the north-west above, and a little more light higher up.
    vec3 sun = normalize(vec3(-0.35, 1.0, -0.55));
    float facing = 0.5 + 0.5 * max(dot(normalize(Normal), sun), 0.0);
    float height = clamp((Position.y - 40.0) / 80.0, 0.0, 1.0);
    float sky = float(UV2.y) / 240.0 * TerrainParams.x;
    float block = float(UV2.x) / 240.0;
    light = facing * (0.82 + 0.36 * height) * max(max(sky, block), 0.08);
    vertexColor = Color;
    faceCoord = UV0;
    tilePosition = Position.xz;
}
