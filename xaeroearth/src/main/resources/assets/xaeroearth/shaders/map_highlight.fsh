#version 330 core

uniform mat4 HighlightFromClip;
// x: NDC depth at depth 1, z: NDC depth at depth 0.
uniform vec4 HighlightClip;
// The camera's chunk, the field's wrap mask and samples per pixel.
uniform vec4 HighlightGrid;
// The camera's position inside its chunk.
uniform vec4 HighlightOffset;
uniform sampler2D TerrainDepth;
uniform sampler2D HighlightField;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float depth = texture(TerrainDepth, texCoord).r;
    if (depth >= 1.0) discard;
    vec4 p = HighlightFromClip * vec4(texCoord * 2.0 - 1.0, mix(HighlightClip.z, HighlightClip.x, depth), 1.0);
    vec2 local = p.xz / p.w + HighlightOffset.xy;
    vec2 chunk = floor(local / 16.0);
    float size = HighlightGrid.z + 1.0;
    // Chunks further than half the field from the camera would wrap onto other chunks' texels.
    if (any(greaterThan(abs(chunk), vec2(size * 0.5 - 1.0)))) discard;
    vec2 absolute = chunk + HighlightGrid.xy;
    ivec2 texel = ivec2(absolute - size * floor(absolute / size));
    vec4 color = texelFetch(HighlightField, texel, 0);
    if (color.a == 0.0) discard;
    fragColor = vec4(color.rgb, color.a * 0.6);
}
