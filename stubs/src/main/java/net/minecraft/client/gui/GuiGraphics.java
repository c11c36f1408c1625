package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * Stand-in for Minecraft's {@code GuiGraphics}: rectangles, text and textures drawn into an ARGB image of GUI
 * size, which {@link #flush()} composites onto the current GL framebuffer, so GUI and GL drawing keep their
 * order.
 * <p>API for the host loop: {@code new GuiGraphics(guiWidth, guiHeight)} (again after a resize, after
 * {@link #close()} on the old one); the screen draws into it; {@code flush()} before any GL drawing that must
 * appear above what was drawn so far and at the end of the frame. {@code flush()} uploads the image as a
 * texture, draws it stretched over the current viewport with alpha blending (restoring the GL state it
 * touches) and clears the image; it does nothing when nothing was drawn. Needs the GL context current.
 * {@code blit} draws a registered {@link DynamicTexture} from the pixels it last uploaded.
 */
public class GuiGraphics implements AutoCloseable {
    private static final String VERTEX = """
            #version 330 core
            out vec2 uv;
            void main() {
                vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                uv = vec2(p.x, 1.0 - p.y);
                gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
            }
            """;
    private static final String FRAGMENT = """
            #version 330 core
            in vec2 uv;
            uniform sampler2D gui;
            out vec4 color;
            void main() {
                color = texture(gui, uv);
            }
            """;
    private static final int[] PIXEL_STORE = {GL11.GL_UNPACK_ROW_LENGTH, GL11.GL_UNPACK_SKIP_ROWS,
            GL11.GL_UNPACK_SKIP_PIXELS, GL11.GL_UNPACK_ALIGNMENT};
    private static final int[] PIXEL_STORE_PLAIN = {0, 0, 0, 4};

    private final int width;
    private final int height;
    private final BufferedImage image;
    private final int[] pixels;
    private final Graphics2D g;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private boolean dirty;
    private int texture;
    private int program;
    private int vao;

    public GuiGraphics(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        g = image.createGraphics();
        Font.applyHints(g);
        // Bilinear interpolation smooths scaled blits, whereas Minecraft samples GUI textures with
        // nearest filtering unless a texture asks for blur.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
        dirty = true;
    }

    public void drawString(Font font, String text, int x, int y, int argb) {
        drawString(font, FormattedCharSequence.of(List.of(new FormattedCharSequence.Run(text, -1))), x, y, argb);
    }

    public void drawString(Font font, Component text, int x, int y, int argb) {
        drawString(font, text.getVisualOrderText(), x, y, argb);
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int argb) {
        font.draw(g, text, x, y, argb, true);
        dirty = true;
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int argb) {
        drawString(font, text, centerX - font.width(text) / 2, y, argb);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int argb) {
        drawString(font, text, centerX - font.width(text) / 2, y, argb);
    }

    /**
     * Draws the region (u, v, regionWidth, regionHeight) of the registered texture {@code id}, whose size the
     * caller states as textureWidth x textureHeight, into the rectangle (x, y, width, height). Nothing is
     * drawn for an unknown or empty texture.
     */
    public void blit(RenderPipeline pipeline, Identifier id, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // The pipeline argument is ignored: every blit is alpha-composited over the image, whereas
        // Minecraft takes the shader and blending from the pipeline.
        Minecraft minecraft = Minecraft.getInstance();
        AbstractTexture texture = minecraft == null ? null : minecraft.getTextureManager().getTexture(id);
        BufferedImage source = texture instanceof DynamicTexture dynamic ? dynamic.uploadedImage() : null;
        // This stub draws nothing for an id that is not registered, whereas Minecraft's texture
        // manager loads such an id from resources and falls back to the missing-texture image.
        if (source == null || width <= 0 || height <= 0) {
            return;
        }
        float sx = (float) source.getWidth() / textureWidth;
        float sy = (float) source.getHeight() / textureHeight;
        g.drawImage(source, x, y, x + width, y + height, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + regionWidth) * sx), Math.round((v + regionHeight) * sy), null);
        dirty = true;
    }

    public void blit(RenderPipeline pipeline, Identifier id, int x, int y, int u, int v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        blit(pipeline, id, x, y, (float) u, (float) v, width, height, regionWidth, regionHeight, textureWidth,
                textureHeight);
    }

    /** Limits drawing to the rectangle (x0, y0)-(x1, y1), within any enclosing scissor. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        Rectangle rect = new Rectangle(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
        if (!scissors.isEmpty()) {
            rect = rect.intersection(scissors.peek());
            rect.width = Math.max(0, rect.width);
            rect.height = Math.max(0, rect.height);
        }
        scissors.push(rect);
        g.setClip(rect);
    }

    public void disableScissor() {
        // On an empty stack ArrayDeque.pop throws NoSuchElementException, where Minecraft's
        // scissor stack throws IllegalStateException for the underflow.
        scissors.pop();
        g.setClip(scissors.peek());
    }

    /** Sets the pixel store parameters and returns the values they had. */
    private static int[] pixelStore(int[] values) {
        int[] old = new int[PIXEL_STORE.length];
        for (int i = 0; i < PIXEL_STORE.length; i++) {
            old[i] = GL11.glGetInteger(PIXEL_STORE[i]);
            GL11.glPixelStorei(PIXEL_STORE[i], values[i]);
        }
        return old;
    }

    /** Composites what was drawn since the last flush onto the current framebuffer, then clears the image. */
    public void flush() {
        if (!dirty) {
            return;
        }
        dirty = false;
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int sampler = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
        int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        int boundProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int boundVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        int[] blendState = {GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA),
                GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB), GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA)};
        int[] store = pixelStore(PIXEL_STORE_PLAIN);
        try {
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL33.glBindSampler(0, 0);
            if (program == 0) {
                createGlObjects();
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width, height, GL12.GL_BGRA,
                    GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        } finally {
            pixelStore(store);
            setEnabled(GL11.GL_BLEND, blend);
            setEnabled(GL11.GL_DEPTH_TEST, depth);
            setEnabled(GL11.GL_CULL_FACE, cull);
            setEnabled(GL11.GL_SCISSOR_TEST, scissor);
            GL14.glBlendFuncSeparate(blendState[0], blendState[1], blendState[2], blendState[3]);
            GL20.glBlendEquationSeparate(blendState[4], blendState[5]);
            GL30.glBindVertexArray(boundVao);
            GL20.glUseProgram(boundProgram);
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
            GL33.glBindSampler(0, sampler);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundTexture);
            GL13.glActiveTexture(activeTexture);
        }
        Arrays.fill(pixels, 0);
    }

    private static void setEnabled(int cap, boolean enabled) {
        if (enabled) {
            GL11.glEnable(cap);
        } else {
            GL11.glDisable(cap);
        }
    }

    private void createGlObjects() {
        texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL12.GL_BGRA,
                GL12.GL_UNSIGNED_INT_8_8_8_8_REV, 0L);
        program = GL20.glCreateProgram();
        int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX);
        int fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragment);
        GL20.glLinkProgram(program);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException("GUI composite program: " + GL20.glGetProgramInfoLog(program));
        }
        GL20.glUseProgram(program);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "gui"), 0);
        vao = GL30.glGenVertexArrays();
    }

    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException("GUI composite shader: " + GL20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** Frees the GL objects (if any were made) and the drawing context. */
    @Override
    public void close() {
        if (program != 0) {
            GL20.glDeleteProgram(program);
            GL11.glDeleteTextures(texture);
            GL30.glDeleteVertexArrays(vao);
            program = 0;
        }
        g.dispose();
    }
}
