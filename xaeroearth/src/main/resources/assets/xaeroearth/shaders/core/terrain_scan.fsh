#version 330 core

#moj_import <xaeroearth:terrain_scan.glsl>

uniform sampler2D SceneColor;
uniform sampler2D SceneDepth;
// Clip space back to camera-relative world space.
uniform mat4 WorldFromClip;
// Pulse origin relative to the camera.
uniform vec4 Origin;
// forward x, forward z, cosine of half the sector (-2 for a full circle).
uniform vec4 Direction;
// radius, intensity, line spacing.
uniform vec4 Scan;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 scene = texture(SceneColor, texCoord);
    float depth = texture(SceneDepth, texCoord).r;
    if (depth >= 1.0) {
        fragColor = scene;
        return;
    }
    vec4 world = WorldFromClip * vec4(texCoord * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    fragColor = vec4(scene.rgb + scanGlow(world.xyz / world.w - Origin.xyz, Direction, Scan), scene.a);
}
