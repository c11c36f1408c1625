/*
 * Maps the active Iris pipeline's entity programs to pipeline targets and runs their setup and
 * clear hooks by reflection. setupState saves the bound program and draw framebuffer before
 * running the setup hook, clearState runs the clear hook, and restoreState binds the saved pair
 * again, so restoreState only makes sense after a setupState. The hook methods are cached until
 * release. When no pipeline exists, every target resolves to null and the render path is VANILLA.
 */
package jaltalix;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import csm.ShaderDiagnostics;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.norterio.jaltalix.client.runtime.CsmRenderModeRuntimeState;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * The active shader pack's entity programs (Iris). Their state hooks, iris$setupState and
 * iris$clearState, are added to Iris's programs by its mixins, so they are looked up by name and
 * called reflectively. Resolves to the full path in npr mode and to the lite slot otherwise.
 */
public final class CustomPipelineHandle implements PipelineHandle {
    /**
     * Looked up together from one class and kept until release clears them, so the next
     * hasStateMethods looks them up again.
     */
    private Method setupMethod;
    private Method clearMethod;
    /**
     * Written by setupState and read by restoreState.
     */
    private int savedProgram;
    private int savedFramebuffer;

    private static IrisRenderingPipeline pipeline() {
        return PipelineManager.getPipelineNullable();
    }

    /** During the shadow pass the pack draws entities with its shadow program only. */
    private ExtendedShader resolve(PipelineTarget target) {
        IrisRenderingPipeline pipeline = pipeline();
        // With no pipeline, every target gives null.
        if (pipeline == null) return null;
        if (target == PipelineTarget.SHADOW_ENTITY_CUTOUT) return pipeline.getShader(ShaderKey.SHADOW_ENTITIES_CUTOUT);
        // In the shadow pass only the shadow target above resolves; the other targets give null.
        if (isShadowOnly()) return null;
        // Any target other than ENTITY_CUTOUT, including translucent, takes the translucent entity
        // program.
        return pipeline.getShader(target == PipelineTarget.ENTITY_CUTOUT ? ShaderKey.ENTITIES_CUTOUT : ShaderKey.ENTITIES_TRANSLUCENT);
    }

    @Override
    public Object getTargetState(PipelineTarget target) {
        return resolve(target);
    }

    @Override
    public Object getProgram(PipelineTarget target) {
        return resolve(target);
    }

    @Override
    public Integer getProgramId(PipelineTarget target) {
        ExtendedShader shader = resolve(target);
        return shader != null ? shader.getProgramId() : null;
    }

    @Override
    public boolean isReady() {
        return pipeline() != null;
    }

    @Override
    public boolean hasStateMethods() {
        // The hooks are looked up on the class of the shadow cutout program, and invoke then calls
        // them on whatever program it is given.
        ExtendedShader shader = resolve(PipelineTarget.SHADOW_ENTITY_CUTOUT);
        if (shader == null) return false;
        if (setupMethod == null || clearMethod == null) {
            try {
                setupMethod = shader.getClass().getMethod("iris$setupState");
                clearMethod = shader.getClass().getMethod("iris$clearState");
            } catch (NoSuchMethodException e) {
                ShaderDiagnostics.recordFailure("iris-setup-state", "Shaderpack programs have no iris$setupState/iris$clearState.");
                return false;
            }
        }
        return true;
    }

    @Override
    public void setupState(Object program) throws ReflectiveOperationException {
        // Read before the hook runs, because the hook can rebind both and restoreState needs the
        // values from before.
        savedProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        savedFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        invoke(program, true);
    }

    @Override
    public void clearState(Object program) throws ReflectiveOperationException {
        invoke(program, false);
    }

    private void invoke(Object program, boolean setup) throws ReflectiveOperationException {
        // A null program or missing hooks both surface as NoSuchMethodException to the caller.
        if (program == null || !hasStateMethods()) throw new NoSuchMethodException("iris$setupState/iris$clearState");
        try {
            (setup ? setupMethod : clearMethod).invoke(program);
        } catch (InvocationTargetException e) {
            // A runtime exception thrown inside the hook is rethrown unwrapped; any other cause
            // stays wrapped in the InvocationTargetException.
            if (e.getCause() instanceof RuntimeException cause) throw cause;
            throw e;
        }
    }

    @Override
    public void restoreState() {
        GL20.glUseProgram(savedProgram);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, savedFramebuffer);
    }

    @Override
    public boolean isShadowOnly() {
        return Iris.isShadowPass();
    }

    @Override
    public boolean shouldMirror() {
        return isShadowOnly();
    }

    /**
     * The shadow pass goes through the lite slot (its shadow program follows shadowMode); pbr
     * also takes the lite slot, where JaltaLixRenderer puts MaterialLiteRenderer.
     */
    @Override
    public RenderPath resolveRenderPath(boolean fullMode) {
        if (pipeline() == null) return RenderPath.VANILLA;
        if (isShadowOnly()) return RenderPath.LITE;
        // For example, fullMode true outside pbr gives FULL, while fullMode true in pbr mode gives
        // LITE.
        return fullMode && !CsmRenderModeRuntimeState.isPbrMode() ? RenderPath.FULL : RenderPath.LITE;
    }

    @Override
    public void release() {
        setupMethod = null;
        clearMethod = null;
    }
}
