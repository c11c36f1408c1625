package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * Stand-in for Minecraft's window: a hidden GLFW window whose GL context is made current on the
 * creating thread. Like vanilla it asks for a 3.2 core, forward-compatible context, one
 * {@code glfwWindowHint} call per hint. The GUI scale is 2 when the window holds at least 640x480,
 * else 1.
 */
public final class Window {
    private final long handle;
    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not be initialised (no display?)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_OPENGL_API);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        this.handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("GLFW window with a GL context could not be created");
        }
        setSize(width, height);
        makeCurrent();
        GLFW.glfwSwapInterval(0);
        System.out.println("[host] GL context " + GL11.glGetString(GL11.GL_VERSION)
                + " (" + GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_CONTEXT_VERSION_MAJOR) + "."
                + GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_CONTEXT_VERSION_MINOR) + ")");
    }

    /** Resizes the window (and its framebuffer). */
    public void resize(int width, int height) {
        GLFW.glfwSetWindowSize(handle, width, height);
        setSize(width, height);
        // The driver takes the new drawable size at the next swap.
        updateDisplay();
    }

    private void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.guiScale = width >= 640 && height >= 480 ? 2 : 1;
    }

    /** Makes the window's context current on the calling thread. */
    public void makeCurrent() {
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    public long getWindow() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }

    public void updateDisplay() {
        GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
    }

    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
