#version 330 core

// x of RouteAnimation is seconds, wrapping every 20.
uniform vec4 RouteAnimation;

in vec2 route;

out vec4 fragColor;

const vec3 TRACE = vec3(0.25, 0.85, 1.0);

vec3 markColor(int style) {
    if (style == 10) return vec3(1.0, 0.95, 0.55);  // line
    if (style == 11) return vec3(1.0, 0.6, 0.2);    // area outline
    if (style == 12) return vec3(1.0, 0.6, 0.2);    // area fill
    if (style == 13) return vec3(0.55, 0.8, 1.0);   // note
    if (style == 14) return vec3(1.0, 0.3, 0.3);    // waypoint
    if (style == 15) return vec3(1.0, 0.85, 0.2);   // measure
    return vec3(0.7, 0.45, 1.0);                    // waystone
}

void main() {
    if (route.x < -1.5) {
        int style = int(floor(-route.x + 0.5));
        if (style == 2) {
            // Goal marker: a steady gold, brightening in a slow beat.
            float beat = 0.5 + 0.5 * sin(RouteAnimation.x * 4.0);
            fragColor = vec4(mix(vec3(1.0, 0.75, 0.2), vec3(1.0, 0.95, 0.6), beat), 0.9);
            return;
        }
        int tint = int(floor(route.y + 0.5));
        vec3 color = tint > 0 ? vec3((tint >> 16) & 255, (tint >> 8) & 255, tint & 255) / 255.0 : markColor(style);
        fragColor = vec4(color, style == 12 ? 0.3 : 0.9);
        return;
    }
    // Bright dashes run along the route toward the goal; the ribbon fades toward its edges.
    float phase = fract(route.x * 0.5 - RouteAnimation.x * 1.5);
    float dash = smoothstep(0.0, 0.12, phase) * (1.0 - smoothstep(0.45, 0.6, phase));
    float edge = abs(route.y);
    fragColor = vec4(mix(TRACE, vec3(1.0), dash * 0.6), mix(0.85, 0.35, smoothstep(0.55, 1.0, edge)));
}
