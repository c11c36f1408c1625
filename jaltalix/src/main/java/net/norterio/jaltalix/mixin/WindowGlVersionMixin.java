/*
 * Forces the OpenGL context version that Minecraft's window asks GLFW for to the preferred major
 * and minor values by rewriting version hints inside the Window constructor. Whether it acts is
 * decided once at class initialization and kept in a static flag, and the override message is
 * logged at most once per run.
 */
package net.norterio.jaltalix.mixin;

import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Priority 900 is below Mixin's default of 1000, so this mixin is applied before default-priority
 * mixins on Window.
 */
@Mixin(value = Window.class, priority = 900)
public abstract class WindowGlVersionMixin {
    @Unique
    private static final int CSM_PREFERRED_GL_MAJOR = 4;

    @Unique
    private static final int CSM_PREFERRED_GL_MINOR = 6;

    @Unique
    private static final Logger CSM_LOGGER = LogUtils.getLogger();

    /**
     * Computed once during static initialization; changing the property or environment later has
     * no effect.
     */
    @Unique
    private static final boolean CSM_HIGH_GL_REQUEST_ENABLED = csm$resolveHighGlRequestEnabled();

    @Unique
    private static boolean csm$loggedRequest = false;

    @Unique
    private static boolean csm$resolveHighGlRequestEnabled() {
        // An explicit property wins over WSL detection; Boolean.parseBoolean yields true only for
        // "true" in any case, so a value such as "yes" disables the override.
        String override = System.getProperty("jaltalix.requestHighGlContext");
        if (override != null) {
            return Boolean.parseBoolean(override);
        }

        return !csm$isRunningOnWsl();
    }

    @Unique
    private static boolean csm$isRunningOnWsl() {
        // Either variable being non-blank is enough to treat the process as running under WSL.
        return csm$hasText(System.getenv("WSL_DISTRO_NAME"))
                || csm$hasText(System.getenv("WSL_INTEROP"));
    }

    @Unique
    private static boolean csm$hasText(String value) {
        return value != null && !value.isBlank();
    }

    // Replaces the requested OpenGL context version with 4.6, unless disabled by the
    // jaltalix.requestHighGlContext property or, by default, when running under WSL.
    @Redirect(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwWindowHint(II)V"),
            require = 0)
    private void csm$overrideWindowHints(int hint, int value) {
        // When disabled, each hint is forwarded unchanged, so the constructor behaves as if not
        // redirected.
        if (!CSM_HIGH_GL_REQUEST_ENABLED) {
            GLFW.glfwWindowHint(hint, value);
            return;
        }

        // Only the two version hints are rewritten; every other hint reaches GLFW with its
        // original value at the end.
        if (hint == GLFW.GLFW_CONTEXT_VERSION_MAJOR) {
            csm$logRequest();
            GLFW.glfwWindowHint(hint, CSM_PREFERRED_GL_MAJOR);
            return;
        }

        if (hint == GLFW.GLFW_CONTEXT_VERSION_MINOR) {
            csm$logRequest();
            GLFW.glfwWindowHint(hint, CSM_PREFERRED_GL_MINOR);
            return;
        }

        GLFW.glfwWindowHint(hint, value);
    }

    @Unique
    private static void csm$logRequest() {
        // Both the major and minor hints call this, and the static flag keeps the message to a
        // single log line.
        if (csm$loggedRequest) {
            return;
        }

        CSM_LOGGER.info(
                "[JaltaLix] Overriding Minecraft window request to OpenGL {}.{}.",
                CSM_PREFERRED_GL_MAJOR,
                CSM_PREFERRED_GL_MINOR);

        csm$loggedRequest = true;
    }
}
