#version 330 core
// Stands in for an Iris shader pack's entity program (Iris is not served here): the vertex stage of
// the cutout and translucent entity programs. Matrices come from the uniform blocks, laid out like
// the game's DynamicTransforms and Projection blocks.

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
layout(location = 4) in ivec2 UV2;
layout(location = 5) in vec3 Normal;

uniform mat3 iris_NormalMat;
uniform int csmMode;
uniform float csmEdgeSize;
uniform samplerBuffer csmEdgeScaleBuffer;

out vec2 texCoord;
out vec3 viewNormal;
out vec4 tint;
out float lightLevel;

void main() {
    vec3 pos = Position + ModelOffset;
    if (csmMode == 3) {
        // Edge shell: pushed out along the normal by the material's edge size times the vertex's
        // edge scale (0 when the model has none), growing with distance so that the outline
        // keeps its width on screen.
        float distance = -(ModelViewMat * vec4(pos, 1.0)).z;
        pos += normalize(Normal) * csmEdgeSize * texelFetch(csmEdgeScaleBuffer, gl_VertexID).r * distance * 10.0;
    }
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    viewNormal = iris_NormalMat * Normal;
    texCoord = UV0;
    tint = ColorModulator;
    // Lightmap coordinates are block and sky level times 16; the brighter one lights the model.
    lightLevel = max(float(max(UV2.x, UV2.y)) / 240.0, 0.1);
}
