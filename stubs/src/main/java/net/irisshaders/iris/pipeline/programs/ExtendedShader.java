package net.irisshaders.iris.pipeline.programs;

import net.irisshaders.iris.shadows.ShadowRenderTargets;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Stand-in for an Iris program object (Iris is not served): a linked GL program with the state
 * hooks Iris's mixins give its programs. Setup binds the program and applies its blend mode; the
 * shadow program also switches to the shadow map's framebuffer and viewport, which clear puts back.
 */
public final class ExtendedShader {
    private final ShaderKey key;
    private final int programId;
    private final ShadowRenderTargets shadowTargets;
    private int savedFramebuffer;
    private final int[] savedViewport = new int[4];

    public ExtendedShader(ShaderKey key, int programId, ShadowRenderTargets shadowTargets) {
        this.key = key;
        this.programId = programId;
        this.shadowTargets = shadowTargets;
    }

    public ShaderKey getKey() {
        return key;
    }

    public int getProgramId() {
        return programId;
    }

    public void iris$setupState() {
        GL20.glUseProgram(programId);
        if (key == ShaderKey.SHADOW_ENTITIES_CUTOUT) {
            savedFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, savedViewport);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, shadowTargets.getFramebuffer());
            GL11.glViewport(0, 0, shadowTargets.getResolution(), shadowTargets.getResolution());
        }
        if (key == ShaderKey.ENTITIES_TRANSLUCENT) {
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GL11.glDisable(GL11.GL_BLEND);
        }
    }

    public void iris$clearState() {
        if (key == ShaderKey.SHADOW_ENTITIES_CUTOUT) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, savedFramebuffer);
            GL11.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
        }
        GL20.glUseProgram(0);
    }
}
