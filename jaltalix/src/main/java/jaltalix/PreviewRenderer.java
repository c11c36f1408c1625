/*
 * Draws an entity or a model preview into an offscreen framebuffer larger than the GUI rectangle,
 * then shows the result as a GUI texture. Both render methods take the same path: ensureTargets
 * sizes the framebuffer, a color texture and a depth renderbuffer to the scaled size, and the
 * scene is drawn into it. glReadPixels then copies the color attachment into readbackImage, its
 * rows are copied flipped into a registered PreviewTexture, and graphics.blit draws that texture
 * shrunk to the w by h rectangle. The projection reuses the vertical field of view of the world
 * renderer's projection matrix. GL state changed for the pass is saved first and put back in a
 * finally block.
 */
package jaltalix;

import com.mojang.blaze3d.platform.NativeImage;

import net.norterio.jaltalix.client.runtime.CsmWorldRendererAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public final class PreviewRenderer {
	private static final float MIN_SCALE = 4.0F;
	private static final int MIN_TARGET_SIZE = 256;
	private static final int MAX_TARGET_SIZE = 1024;
	private static final float DISTANCE_FACTOR = 0.23F;
	private final String textureName;
	private final Identifier textureId;
	/**
	 * GL names of the offscreen framebuffer, its RGBA8 color texture and its 24-bit depth
	 * renderbuffer; 0 means not allocated, which release checks before deleting.
	 */
	private int framebufferId;
	private int glTextureId;
	private int renderbufferId;
	/**
	 * Size in pixels of the current targets; release sets both to 0, so the next ensureTargets
	 * call rebuilds even for an unchanged size.
	 */
	private int width;
	private int height;
	/**
	 * CPU image that glReadPixels fills, and the registered texture that receives a flipped copy
	 * of it and is drawn under textureId.
	 */
	private NativeImage readbackImage;
	private PreviewTexture dynamicTexture;

	public PreviewRenderer(String textureName) {
		this.textureName = textureName;
		// The texture id uses the jaltalix namespace with textureName as path, so two renderers
		// built with the same name register the same id.
		this.textureId = Identifier.fromNamespaceAndPath("jaltalix", textureName);
	}

	/**
	 * Returns false without drawing when the target is missing or invalid, its source is not
	 * ready, the rectangle is empty, the targets cannot be built or the texture has no pixels;
	 * returns true once the preview is blitted.
	 */
	public final boolean renderEntity(GuiGraphics graphics, PreviewTarget target, float partialTick, boolean paused, int x, int y, int w, int h, Rotation rot, float offX, float offY) {
		if(target != null && target.isValid() && w > 0 && h > 0) {
			PreviewSource source;
			if((source = target.source) != null && source.isReady()) {
				int sw = scaledWidth(w, h);
				int sh = scaledHeight(w, h);
				if(!ensureTargets(sw, sh)) {
					return false;
				} else {
					// The snapshot, read buffer and pack settings are taken before any GL change,
					// since the finally block below writes them back even when rendering throws or
					// returns early.
					GlStateSnapshot state = GlStateSnapshot.capture();
					int savedReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
					int savedAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
					int savedRowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
					int savedSkipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
					int savedSkipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
					float savedPartialTick = target.partialTick;
					try {
						GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.framebufferId);
						GL11.glViewport(0, 0, sw, sh);
						GL11.glDisable(GL11.GL_SCISSOR_TEST);
						GL11.glColorMask(true, true, true, true);
						GL11.glDepthMask(true);
						// Clearing to transparent black leaves every pixel the scene does not
						// cover with alpha 0, so the GUI behind shows through after the blit.
						GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
						GL11.glClearDepth(1.0D);
						GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
						target.paused = false;
						target.rollAngle = 0.0F;
						target.partialTick = partialTick;
						// The source is bound to this framebuffer for the draw and unbound with -1
						// in the finally, which also writes back the saved partialTick.
						source.bind(this.framebufferId);
						try {
							Matrix4f projection;
							// With a projection built from the world field of view the matrix
							// overload is used; otherwise the overload taking a viewport origin of
							// 0, 0 and the target size draws without one.
							if((projection = perspectiveMatrix(sw, sh)) != null) {
								target.render(sw, sh, rot.w, rot.x, rot.y, rot.z, offX, offY, projection, paused);
							} else {
								target.render(0, 0, sw, sh, rot.w, rot.x, rot.y, rot.z, offX, offY, paused);
							}
						} finally {
							source.bind(-1);
							target.partialTick = savedPartialTick;
						}

						// Pack alignment 1 with zero row length and skips makes glReadPixels write
						// sw * sh * 4 tightly packed bytes, matching readbackImage, which
						// ensureTargets sized to exactly sw by sh.
						GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.framebufferId);
						GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
						GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
						GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
						GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
						GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
						GL11.glReadPixels(0, 0, sw, sh, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, this.readbackImage.getPointer());
						NativeImage pixels;
						// Returning here still runs the outer finally, so GL state is restored,
						// but nothing is blitted.
						if((pixels = this.dynamicTexture.getPixels()) == null) {
							return false;
						}

						// The last argument flips rows vertically, since glReadPixels returns the
						// bottom row first while the texture image stores the top row first.
						this.readbackImage.copyRect(pixels, 0, 0, 0, 0, sw, sh, false, true);
						this.dynamicTexture.upload();
					} finally {
						GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, state.readFramebuffer);
						GL11.glReadBuffer(savedReadBuffer);
						GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, savedAlignment);
						GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, savedRowLength);
						GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, savedSkipPixels);
						GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, savedSkipRows);
						state.restore();
					}

					// Draws the whole sw by sh texture squeezed into the w by h rectangle, so a
					// 100 by 50 slot shows a 512 by 256 image.
					graphics.blit(RenderPipelines.GUI_TEXTURED, this.textureId, x, y, 0.0F, 0.0F, w, h, sw, sh, sw, sh);
					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Unlike renderEntity, a missing field of view makes this return false, since
	 * renderToFramebuffer takes only a view and projection pair. It also returns false when the
	 * upload is incomplete or renderToFramebuffer fails.
	 */
	public final boolean renderModel(GuiGraphics graphics, PreviewModel model, ModelSize size, int x, int y, int w, int h, Rotation rot) {
		if(model != null && size != null && model.isUploadComplete() && w > 0 && h > 0) {
			int sw = scaledWidth(w, h);
			int sh = scaledHeight(w, h);
			if(!ensureTargets(sw, sh)) {
				return false;
			} else {
				GlStateSnapshot state = GlStateSnapshot.capture();
				int savedReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
				int savedAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
				int savedRowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
				int savedSkipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
				int savedSkipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
				try {
					GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.framebufferId);
					GL11.glViewport(0, 0, sw, sh);
					GL11.glDisable(GL11.GL_SCISSOR_TEST);
					GL11.glColorMask(true, true, true, true);
					GL11.glDepthMask(true);
					GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
					GL11.glClearDepth(1.0D);
					GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
					Matrix4f projection;
					if((projection = perspectiveMatrix(sw, sh)) == null) {
						return false;
					}

					float modelScale = model.getModelScale();
					// For example, a size height of 2 with modelScale 0.5 aims the camera at y 1.
					float height = size.height() * modelScale;
					// Camera distance grows with model width and modelScale: width * 0.86 *
					// modelScale / tan(15 degrees), then times DISTANCE_FACTOR (0.23). With width 1 and scale 1 that is about 0.86 / 0.268 * 0.23,
					// roughly 0.74.
					float distance = size.width() * 0.86F * modelScale / (float)Math.tan(Math.toRadians(15.0D)) * DISTANCE_FACTOR;
					// The camera orbits the point at model height.
					Matrix4f view = lookAtMatrix(rot.w, rot.x, rot.y, rot.z, 0.0F, 0.0F, height, distance, modelScale);
					// This and the early return above still run the finally, so GL state is
					// restored.
					if(!model.renderToFramebuffer(sw, sh, this.framebufferId, view, projection)) {
						return false;
					}

					GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.framebufferId);
					GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
					GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
					GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
					GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
					GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
					GL11.glReadPixels(0, 0, sw, sh, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, this.readbackImage.getPointer());
					NativeImage pixels;
					if((pixels = this.dynamicTexture.getPixels()) == null) {
						return false;
					}

					this.readbackImage.copyRect(pixels, 0, 0, 0, 0, sw, sh, false, true);
					this.dynamicTexture.upload();
				} finally {
					GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, state.readFramebuffer);
					GL11.glReadBuffer(savedReadBuffer);
					GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, savedAlignment);
					GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, savedRowLength);
					GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, savedSkipPixels);
					GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, savedSkipRows);
					state.restore();
				}

				graphics.blit(RenderPipelines.GUI_TEXTURED, this.textureId, x, y, 0.0F, 0.0F, w, h, sw, sh, sw, sh);
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * When the game instance exists, textureId is released through the texture manager, where
	 * ensureTargets registered dynamicTexture; otherwise the texture is closed directly. Each GL
	 * name is deleted only when nonzero and then zeroed, so a second call deletes nothing. It
	 * issues GL calls, so it must run on the thread holding the GL context.
	 */
	public final void release() {
		Minecraft minecraft;
		if((minecraft = Minecraft.getInstance()) != null) {
			minecraft.getTextureManager().release(this.textureId);
		} else if(this.dynamicTexture != null) {
			this.dynamicTexture.close();
		}

		this.dynamicTexture = null;
		if(this.readbackImage != null) {
			this.readbackImage.close();
			this.readbackImage = null;
		}

		if(this.framebufferId != 0) {
			GL30.glDeleteFramebuffers(this.framebufferId);
			this.framebufferId = 0;
		}

		if(this.glTextureId != 0) {
			GL11.glDeleteTextures(this.glTextureId);
			this.glTextureId = 0;
		}

		if(this.renderbufferId != 0) {
			GL30.glDeleteRenderbuffers(this.renderbufferId);
			this.renderbufferId = 0;
		}

		this.width = 0;
		this.height = 0;
	}

	/**
	 * Reuses the targets only when the size matches and the framebuffer, texture and readback
	 * image all exist; in any other case release frees the old ones and everything is built anew.
	 * Returns false for a zero or negative size or an incomplete framebuffer.
	 */
	private boolean ensureTargets(int newWidth, int newHeight) {
		if(newWidth > 0 && newHeight > 0) {
			if(newWidth == this.width && newHeight == this.height && this.framebufferId != 0 && this.dynamicTexture != null && this.readbackImage != null) {
				return true;
			} else {
				this.release();
				this.width = newWidth;
				this.height = newHeight;
				this.glTextureId = GL11.glGenTextures();
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.glTextureId);
				GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, this.width, this.height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
				this.renderbufferId = GL30.glGenRenderbuffers();
				GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, this.renderbufferId);
				GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL14.GL_DEPTH_COMPONENT24, this.width, this.height);
				this.framebufferId = GL30.glGenFramebuffers();
				GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.framebufferId);
				GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, this.glTextureId, 0);
				GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, this.renderbufferId);
				int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
				// The check leaves framebuffer 0 bound, not the one bound before the call.
				GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
				// Any status other than complete frees everything just
				// created, so callers never see a half-built target.
				if(status != GL30.GL_FRAMEBUFFER_COMPLETE) {
					System.err.println("[JaltaLix] GUI preview texture FBO incomplete: 0x" + Integer.toHexString(status));
					this.release();
					return false;
				} else {
					// The readback image and texture are created only after the framebuffer is
					// complete, and registering under textureId is what lets blit find the
					// texture.
					this.readbackImage = new NativeImage(this.width, this.height, false);
					this.dynamicTexture = new PreviewTexture(() -> this.textureName, this.width, this.height);
					Minecraft.getInstance().getTextureManager().register(this.textureId, this.dynamicTexture);
					return true;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Both sides use the same factor, so the aspect ratio is kept up to rounding.
	 */
	private static int scaledWidth(int width, int height) {
		return Math.max(1, Math.round(width * scaleFactor(width, height)));
	}

	private static int scaledHeight(int width, int height) {
		return Math.max(1, Math.round(height * scaleFactor(width, height)));
	}

	/**
	 * The factor brings the smaller side up to 256 and is at least 4, then is capped so the longer
	 * side stays within 1024, but never drops below 1. For 100 by 50, max(2.56, 5.12, 4) is 5.12
	 * and the cap of 10.24 does not apply, giving 512 by 256. For 400 by 300, 4 is capped to 2.56,
	 * giving 1024 by 768. For 2000 by 1000 the cap of 0.512 is raised to 1, so the target stays
	 * 2000 by 1000.
	 */
	private static float scaleFactor(int width, int height) {
		return Math.max(1.0F, Math.min(Math.max(MIN_SCALE, Math.max(MIN_TARGET_SIZE / (float)Math.max(1, width), MIN_TARGET_SIZE / (float)Math.max(1, height))), MAX_TARGET_SIZE / (float)Math.max(1, Math.max(width, height))));
	}

	// Vertical field of view derived from the world renderer's projection matrix, or NaN if unavailable.
	private static float currentFovRadians() {
		PreviewModel model;
		if((model = CsmWorldRendererAccess.current()) == null) {
			return Float.NaN;
		}

		Matrix4f projection;
		if((projection = model.getProjectionMatrix()) == null) {
			return Float.NaN;
		}

		float m11;
		// m11 of a perspective matrix is the cotangent of half the vertical field of view, so 2 *
		// atan(1 / m11) recovers it; m11 of 1 gives pi / 2, 90 degrees. A non-finite or near-zero
		// m11 yields NaN instead of a division by almost nothing.
		if(Float.isFinite(m11 = projection.m11()) && !(Math.abs(m11) < 1e-06F)) {
			return (float)(2.0D * Math.atan(1.0D / m11));
		}

		return Float.NaN;
	}

	/**
	 * Returns null when no field of view is available; renderEntity then falls back and
	 * renderModel fails. Width 512 and height 256 give aspect 2; the last argument selects JOML's
	 * 0 to 1 depth range, with near 0.1 and far 100.
	 */
	private static Matrix4f perspectiveMatrix(int width, int height) {
		float fov;
		if(!Float.isFinite(fov = currentFovRadians())) {
			return null;
		} else {
			float aspect = (float)width / Math.max(1, height);
			return new Matrix4f().perspective(fov, aspect, 0.1F, 100.0F, true);
		}
	}

	private static Matrix4f lookAtMatrix(float w, float x, float y, float z, float offX, float offY, float height, float distance, float scale) {
		// Up vector and eye offset are the rotation applied to +Y and to +Z*distance.
		Quaternionf rotation = new Quaternionf(x, y, z, w).normalize();
		Vector3f up = rotation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
		// offX and offY are multiplied by scale and shift the target, and the eye with it, along
		// world x and y; renderModel passes 0 for both.
		Vector3f target = new Vector3f(0.0F, height, 0.0F).add(offX * scale, offY * scale, 0.0F);
		Vector3f eyeOffset = rotation.transform(new Vector3f(0.0F, 0.0F, distance));
		Vector3f eye = new Vector3f(target).add(eyeOffset);
		return new Matrix4f().lookAt(eye, target, up);
	}
}
