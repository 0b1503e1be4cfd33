#version 330 core

// Puts the pack's image into the map where the pack drew terrain: its colour, and its depth for the map's
// later draws to test against. The pack's target covers the map's pixels from PackOrigin (window x, bottom) on;
// PackRaster (scale, offset) is where inside that target the pack rasterised.
uniform sampler2D PackColor;
uniform sampler2D PackDepth;
uniform sampler2D CoarseColor;
uniform sampler2D CoarseHeight;
uniform sampler2D DetailCoverage;
uniform vec4 PackRaster;
uniform vec4 PackOrigin;
// The coarse map the near map fades into (MapPackLodTransition.View); CoarseGrid.z (its width) 0 means none.
uniform mat4 PackWorldFromClip;
uniform vec4 CoarseSurface;
uniform vec4 CoarseGrid;
uniform vec4 CoarseDepth;

out vec4 fragColor;

void main() {
    vec2 local = (gl_FragCoord.xy - PackOrigin.xy) / vec2(textureSize(PackDepth, 0));
    if (any(lessThan(local, vec2(0.0))) || any(greaterThanEqual(local, vec2(1.0)))) discard;
    vec2 uv = local * PackRaster.xy + PackRaster.zw;
    float depth = texture(PackDepth, uv).r;
    if (depth >= 1.0) discard;
    vec4 color = texture(PackColor, uv);
    if (CoarseGrid.z > 0.0) {
        vec4 world = PackWorldFromClip * vec4(local * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
        world /= world.w;
        vec2 grid = (world.xz - CoarseSurface.xy) / CoarseSurface.z;
        vec2 coarse = grid / CoarseGrid.z;
        float detail = texture(DetailCoverage, grid / CoarseGrid.xy).r;
        float surface = texture(CoarseHeight, coarse).r * CoarseDepth.z;
        float fade = clamp((1.0 - detail) * CoarseDepth.x + CoarseDepth.y, 0.0, 1.0);
        // Outside the detailed area, pack terrain more than a block under the coarse surface is hidden by it.
        if (detail < 0.5 && world.y + CoarseGrid.w < surface - 1.0) fade = 1.0;
        color.rgb = mix(color.rgb, texture(CoarseColor, coarse).rgb * CoarseSurface.w, fade);
    }
    fragColor = vec4(color.rgb, 1.0);
    gl_FragDepth = depth;
}
