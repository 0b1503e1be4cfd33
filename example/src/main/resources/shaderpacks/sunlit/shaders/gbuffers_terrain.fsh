#version 330 core

uniform sampler2D Sampler0;
uniform sampler2D Sampler2;
uniform vec4 ColorModulator;
uniform float alphaTestRef;

in vec4 tint;
in vec2 texCoord;
flat in ivec2 lightCoord;
in float sunlight;

out vec4 fragColor;

void main() {
    vec4 albedo = texture(Sampler0, texCoord) * tint * ColorModulator;
    if (albedo.a < alphaTestRef) discard;
    vec3 light = texelFetch(Sampler2, clamp(lightCoord / 16, 0, 15), 0).rgb;
    // Warm sunlight over a cool sky fill: the pack's look.
    fragColor = vec4(albedo.rgb * light * (vec3(0.25, 0.3, 0.45) + vec3(1.1, 0.8, 0.5) * sunlight), albedo.a);
}
