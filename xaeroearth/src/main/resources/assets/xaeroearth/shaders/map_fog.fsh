#version 330 core

uniform vec4 FogView;

in vec2 screen;

out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
}

// Smooth value noise, so the fog looks like soft cloud rather than a flat fill.
float noise(vec2 p) {
    vec2 cell = floor(p);
    vec2 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(cell), hash(cell + vec2(1.0, 0.0)), f.x),
               mix(hash(cell + vec2(0.0, 1.0)), hash(cell + vec2(1.0, 1.0)), f.x), f.y);
}

void main() {
    float cloud = 0.6 * noise(screen * 6.0) + 0.4 * noise(screen * 13.0);
    vec3 surface = mix(vec3(0.55, 0.60, 0.66), vec3(0.74, 0.78, 0.82), cloud);
    vec3 cave = mix(vec3(0.05, 0.045, 0.04), vec3(0.12, 0.10, 0.09), cloud);
    fragColor = vec4(mix(surface, cave, FogView.y), 1.0);
}
