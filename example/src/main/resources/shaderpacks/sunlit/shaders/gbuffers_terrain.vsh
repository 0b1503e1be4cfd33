#version 330 core

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;
in vec2 mc_Entity;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 sunPosition;

out vec4 tint;
out vec2 texCoord;
flat out ivec2 lightCoord;
out float sunlight;

void main() {
    vec4 view = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * view;
    sunlight = max(dot(normalize(mat3(ModelViewMat) * Normal), normalize(sunPosition)), 0.0);
    tint = Color;
    // Material 1 (foliage, block.properties) is drawn greener, so the pack's ids show.
    if (mc_Entity.x == 1.0) tint.rgb *= vec3(0.8, 1.15, 0.7);
    texCoord = UV0;
    lightCoord = UV2;
}
