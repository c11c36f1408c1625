/*
 * Boots the game in this JVM, loads a generated figure as the player model, opens the gesture
 * screen and reads back one drawn frame, counting strongly blue pixels left and right of column
 * 340; all of them must fall on the right.
 */
package jaltalix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * The gesture screen shows the player's model (normalized config scale)
 * through PreviewRenderer.renderEntity, right of the motion list.
 */
class GestureScreenGlTest {
    @Test
    void gestureScreenShowsThePlayerBesideTheList(@TempDir Path dir) throws Exception {
        Minecraft mc = Main.bootstrap(dir.resolve("game"), 640, 480);
        new CsmClient().onInitializeClient();
        CsmClient.modelManager.loadPlayerModel(PmxWriter.figure(dir.resolve("figure")).toString());
        // Loading finishes asynchronously, so frames are pumped until the model appears; after 500
        // tries of about 10 ms the loop stops and the next line would throw on a null model.
        for (int i = 0; i < 500 && CsmClient.modelManager.playerModel() == null; i++) {
            Thread.sleep(10);
            mc.runFrame(false, null);
        }
        CsmClient.modelManager.playerModel().fullSyncUpload();
        mc.setScreen(new GestureScreen(new MainScreen()));
        int width = mc.getWindow().getWidth();
        int height = mc.getWindow().getHeight();
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        mc.runFrame(false, () -> GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels));
        int[] blue = new int[2];
        for (int i = 0; i < width * height; i++) {
            // A pixel counts as blue when its blue byte exceeds 150 and its red byte is below 100,
            // with green unchecked; i % width is its column, so columns 340 and up go to blue[1].
            if ((pixels.get(i * 4 + 2) & 0xFF) > 150 && (pixels.get(i * 4) & 0xFF) < 100) {
                blue[i % width >= 340 ? 1 : 0]++;
            }
        }
        mc.setScreen(null);
        CsmClient.modelManager.clearPlayerModel();
        assertTrue(blue[1] > 2000 && blue[0] == 0, blue[0] + " blue pixels left, " + blue[1] + " right");
    }
}
