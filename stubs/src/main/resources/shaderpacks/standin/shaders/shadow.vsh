#version 330 core
// Stands in for an Iris shader pack's shadow program (Iris is not served here): draws entities into
// the shadow map. The projection is the Projection block's, which the caller fills with
// shadowProjection; a block left empty falls back to the uniform itself.

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
};

layout(std140) uniform Projection {
    mat4 ProjMat;
};

layout(location = 0) in vec3 Position;
layout(location = 2) in vec2 UV0;

uniform mat4 shadowProjection;

out vec2 texCoord;
out float alpha;

void main() {
    mat4 projection = ProjMat[3][3] == 0.0 && ProjMat[2][3] == 0.0 ? shadowProjection : ProjMat;
    gl_Position = projection * ModelViewMat * vec4(Position + ModelOffset, 1.0);
    texCoord = UV0;
    alpha = ColorModulator.a;
}
