#version 330 core

uniform mat4 WorldFromClip;
// x, z: the surface grid's corner relative to the camera; z: cell size; w: cells per row.
uniform vec4 BoundaryOrigin;
// Target width and height, the line's feather in pixels, aspect.
uniform vec4 BoundaryView;
// The height (relative to the camera) and slopes of the plane unknown pixels are read on.
uniform vec4 BoundaryRay;
uniform sampler2D TerrainDepth;
uniform sampler2D BoundaryField;

in vec2 texCoord;

out vec4 fragColor;

vec3 unproject(vec2 uv, float ndcZ) {
    vec4 p = WorldFromClip * vec4(uv * 2.0 - 1.0, ndcZ, 1.0);
    return p.xyz / p.w;
}

// 1 where the map knows the ground under this pixel, 0 where it does not, -1 off the ground.
float known(vec2 uv) {
    float depth = texture(TerrainDepth, uv).r;
    vec3 point;
    if (depth < 1.0) {
        point = unproject(uv, depth * 2.0 - 1.0);
    } else {
        vec3 near = unproject(uv, -1.0);
        vec3 far = unproject(uv, 1.0);
        vec3 ray = far - near;
        float denominator = ray.y - BoundaryRay.y * ray.x - BoundaryRay.z * ray.z;
        if (abs(denominator) < 1e-6) return -1.0;
        float t = (BoundaryRay.x + BoundaryRay.y * near.x + BoundaryRay.z * near.z - near.y) / denominator;
        if (t < 0.0 || t > 1.0) return -1.0;
        point = near + ray * t;
    }
    ivec2 size = textureSize(BoundaryField, 0);
    ivec2 cell = ivec2(floor((point.xz - BoundaryOrigin.xy) / BoundaryOrigin.z));
    if (any(lessThan(cell, ivec2(0))) || any(greaterThanEqual(cell, size))) return 0.0;
    return texelFetch(BoundaryField, cell, 0).r > 0.5 ? 1.0 : 0.0;
}

void main() {
    float here = known(texCoord);
    if (here < 0.0) discard;
    vec2 pixel = BoundaryView.z / BoundaryView.xy;
    float edge = 0.0;
    vec2 steps[4] = vec2[](vec2(1.0, 0.0), vec2(-1.0, 0.0), vec2(0.0, 1.0), vec2(0.0, -1.0));
    for (int i = 0; i < 4; i++) {
        float there = known(texCoord + steps[i] * pixel);
        if (there >= 0.0 && there != here) edge = 1.0;
    }
    if (edge == 0.0) discard;
    fragColor = vec4(0.96, 0.93, 0.78, 0.85);
}
