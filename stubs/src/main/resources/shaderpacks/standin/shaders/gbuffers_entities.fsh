#version 330 core
// Stands in for an Iris shader pack's entity program (Iris is not served here): the fragment stage
// of the cutout program, and of the translucent one when TRANSLUCENT is defined. csmMode 0 is the
// plain tinted texture, 1 the MMD material (toon, sphere, specular, PBR, emission), 3 the edge shell.

uniform sampler2D Sampler0;
uniform int csmMode;
uniform vec4 csmDiffColor;
uniform vec3 csmAmbColor;
uniform vec3 csmSpecColor;
uniform float csmShininess;
uniform int csmToonMode;
uniform sampler2D csmToonTex;
uniform int csmSpaMode;
uniform sampler2D csmSpaTex;
uniform int csmPbrMode;
uniform float csmRoughness;
uniform float csmMetalness;
uniform int csmNormalSubFlag;
uniform sampler2D csmNormalSubMap;
uniform float csmNormalSubScale;
uniform float csmEmission;
uniform vec3 csmEmissiveColor;

in vec2 texCoord;
in vec3 viewNormal;
in vec4 tint;
in float lightLevel;

layout(location = 0) out vec4 fragColor;

const vec3 LIGHT_DIR = vec3(0.267, 0.802, 0.535);

void main() {
    vec4 albedo = texture(Sampler0, texCoord);
    vec4 color;
    if (csmMode == 3) {
        color = csmDiffColor;
    } else if (csmMode == 1) {
        vec3 n = normalize(viewNormal);
        if (csmPbrMode == 1 && csmNormalSubFlag == 1) {
            n = normalize(n + (texture(csmNormalSubMap, texCoord).xyz * 2.0 - 1.0) * csmNormalSubScale);
        }
        float ndl = max(dot(n, LIGHT_DIR), 0.0);
        vec3 shade = csmToonMode == 1 ? texture(csmToonTex, vec2(0.5, 1.0 - ndl)).rgb : vec3(0.5 + 0.5 * ndl);
        color = vec4(albedo.rgb * clamp(csmDiffColor.rgb * shade + csmAmbColor, 0.0, 1.0), albedo.a * csmDiffColor.a);
        if (csmSpaMode != 0) {
            vec3 sphere = texture(csmSpaTex, n.xy * 0.5 + 0.5).rgb;
            color.rgb = csmSpaMode == 2 ? color.rgb + sphere : color.rgb * sphere;
        }
        float spec = pow(max(dot(reflect(-LIGHT_DIR, n), vec3(0.0, 0.0, 1.0)), 0.0), max(csmShininess, 1.0));
        if (csmPbrMode == 1) {
            // PBR-only values (the renderer sets them for PBR materials alone): metals take their
            // reflection colour from the albedo, rough surfaces spread it out, emission glows.
            color.rgb = color.rgb * (1.0 - 0.5 * csmMetalness) + csmEmissiveColor * csmEmission;
            spec *= 1.0 - csmRoughness;
        }
        color.rgb += csmSpecColor * spec;
    } else {
        color = albedo * tint;
    }
    color.rgb *= lightLevel;
#ifndef TRANSLUCENT
    if (color.a < 0.1) {
        discard;
    }
#endif
    fragColor = color;
}
