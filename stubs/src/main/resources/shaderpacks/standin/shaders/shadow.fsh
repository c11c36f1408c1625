#version 330 core
// Stands in for an Iris shader pack's shadow program (Iris is not served here): depth only, with
// the cutout test of the entity program.

uniform sampler2D Sampler0;

in vec2 texCoord;
in float alpha;

void main() {
    if (texture(Sampler0, texCoord).a * alpha < 0.1) {
        discard;
    }
}
