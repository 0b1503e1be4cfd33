// The scan pulse at a point given relative to its origin: a bright front at the pulse radius and faint rings every
// line spacing behind it, only inside the sector ahead of the origin.
vec3 scanGlow(vec3 offset, vec4 direction, vec4 scan) {
    float reach = length(offset.xz);
    float radius = scan.x;
    if (reach > radius + 0.75) return vec3(0.0);
    if (direction.z > -1.5) {
        vec2 heading = reach > 1.0e-4 ? offset.xz / reach : direction.xy;
        if (dot(heading, direction.xy) < direction.z) return vec3(0.0);
    }
    float front = exp(-abs(radius - reach) * 2.5);
    float ring = abs(fract((radius - reach) / scan.z) - 0.5) * 2.0;
    float rings = smoothstep(0.85, 1.0, ring) * clamp(reach / max(radius, 1.0e-3), 0.0, 1.0);
    return vec3(0.3, 0.85, 1.0) * scan.y * (front * 0.9 + rings * 0.3);
}
