#version 330 core

in vec4 vertexColor;
in vec2 faceCoord;
in vec2 tilePosition;
in float light;

uniform vec4 TerrainParams;

out vec4 fragColor;

void main() {
    // Quadrants of a 32-block tile (bit x + 2 z) whose bit is clear are not drawn.
    int mask = int(TerrainParams.y);
    if (mask != 15) {
        ivec2 quadrant = clamp(ivec2(floor(tilePosition / 16.0)), ivec2(0), ivec2(1));
        if (((mask >> (quadrant.x + 2 * quadrant.y)) & 1) == 0) discard;
    }
    // A faint darker rim on every block face keeps single blocks readable.
    vec2 edge = min(faceCoord, 1.0 - faceCoord);
    float rim = mix(0.88, 1.0, smoothstep(0.0, 0.08, min(edge.x, edge.y)));
    fragColor = vec4(vertexColor.rgb * light * rim, vertexColor.a);
}
