package jaltalix;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/** Framebuffer and read-back steps the GL tests share (on the context Main.bootstrap made current). */
final class GlTestSupport {
    private GlTestSupport() {
    }

    /** A framebuffer with an RGBA8 colour texture and a 24-bit depth buffer, left bound: {framebuffer, texture, depth}. */
    static int[] framebuffer(int width, int height) {
        int fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        int color = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, color);
        // Null data allocates storage only; its contents are undefined until something is drawn.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, color, 0);
        int depth = GL30.glGenRenderbuffers();
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depth);
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL14.GL_DEPTH_COMPONENT24, width, height);
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, depth);
        // The framebuffer stays bound, so the caller's next draws go into it.
        return new int[]{fbo, color, depth};
    }

    /** The RGBA bytes of the bound read framebuffer's lower left width × height pixels, rows from the bottom. */
    static ByteBuffer readPixels(int width, int height) {
        // 4 bytes per pixel, e.g. 160 × 120 gives 76,800 bytes; RGBA rows are multiples of 4
        // bytes, so the default pack alignment adds no padding.
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        return pixels;
    }
}
