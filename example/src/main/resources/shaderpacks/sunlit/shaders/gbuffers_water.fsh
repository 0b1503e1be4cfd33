#version 330 core

uniform sampler2D Sampler0;
uniform sampler2D Sampler2;
uniform vec4 ColorModulator;

in vec4 tint;
in vec2 texCoord;
flat in ivec2 lightCoord;
in float sunlight;

out vec4 fragColor;

void main() {
    vec4 albedo = texture(Sampler0, texCoord) * tint * ColorModulator;
    vec3 light = texelFetch(Sampler2, clamp(lightCoord / 16, 0, 15), 0).rgb;
    // A glint where the water faces the sun.
    fragColor = vec4(albedo.rgb * light * (0.5 + 0.8 * sunlight), 0.75);
}
