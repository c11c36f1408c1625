package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Stand-in for Minecraft's game renderer: the main camera, a perspective projection, and the world
 * pass, which clears the frame and submits the local player through
 * {@link LivingEntityRenderer#submit}. With an Iris shader pack active, a shadow pass (into the
 * pack's shadow map, cleared first, {@code Iris.setShadowPass(true)}) comes first. Other players (none unless added)
 * are submitted after the local player.
 */
public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LivingEntityRenderer<AbstractClientPlayer, AvatarRenderState, Object> playerRenderer = new LivingEntityRenderer<>();
    private final CameraRenderState cameraState = new CameraRenderState();
    private Matrix4f frameProjection = new Matrix4f();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** Vanilla's perspective: the field of view in degrees, near plane 0.05, far plane 256. */
    public Matrix4f getProjectionMatrix(float fov) {
        float aspect = (float) minecraft.getWindow().getWidth() / minecraft.getWindow().getHeight();
        return new Matrix4f().perspective(fov * ((float) Math.PI / 180.0F), aspect, 0.05F, 256.0F);
    }

    /** This frame's projection. */
    public Matrix4f getFrameProjection() {
        return new Matrix4f(frameProjection);
    }

    /** This frame's view rotation (the inverse of the camera rotation; positions are camera-relative). */
    public Matrix4f getViewMatrix() {
        return new Matrix4f().rotation(new Quaternionf(mainCamera.rotation()).conjugate());
    }

    public void renderLevel(float partialTick) {
        mainCamera.setup(minecraft.player, minecraft.options.getCameraType(), partialTick);
        frameProjection = getProjectionMatrix(minecraft.options.fov().get());
        cameraState.orientation.set(mainCamera.rotation());
        if (Iris.isPackActive()) {
            ShadowRenderTargets shadow = PipelineManager.getPipelineNullable().getShadowRenderTargets();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, shadow.getFramebuffer());
            GL11.glViewport(0, 0, shadow.getResolution(), shadow.getResolution());
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            Iris.setShadowPass(true);
            try {
                submitPlayers();
            } finally {
                Iris.setShadowPass(false);
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            }
        }
        GL11.glViewport(0, 0, minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
        GL11.glClearColor(0.47F, 0.65F, 1.0F, 1.0F);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        submitPlayers();
    }

    /** The local player, then the other players, each through the renderer's submit. */
    private void submitPlayers() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        players.add(minecraft.player);
        players.addAll(minecraft.otherPlayers);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        for (AbstractClientPlayer player : players) {
            AvatarRenderState state = new AvatarRenderState();
            state.id = player.getId();
            state.bodyRot = player.yBodyRot;
            state.lightCoords = LightTexture.FULL_BRIGHT;
            state.mainArm = player.mainArm;
            boolean rightIsMain = player.mainArm == HumanoidArm.RIGHT;
            state.rightHandItem = rightIsMain ? player.getMainHandItem() : player.getOffhandItem();
            state.leftHandItem = rightIsMain ? player.getOffhandItem() : player.getMainHandItem();
            state.chestEquipment = player.getChestItem();
            PoseStack poseStack = new PoseStack();
            poseStack.translate((float) player.x - mainCamera.position().x, (float) player.y - mainCamera.position().y,
                    (float) player.z - mainCamera.position().z);
            playerRenderer.submit(state, poseStack, buffers, cameraState);
        }
        buffers.endBatch();
    }
}
