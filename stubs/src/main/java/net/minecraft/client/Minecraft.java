package net.minecraft.client;

import java.io.File;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/**
 * Stand-in for Minecraft's client: the window, the local player, options, the main screen slot and
 * the game loop. It is an {@link Executor}: tasks queued from any thread run on the game thread at
 * the start of the next frame. Each frame runs those tasks, one tick (key clicks, end-of-tick
 * callbacks), the world pass, the open screen, then the post-render callbacks, and swaps.
 */
public class Minecraft implements Executor {
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public LocalPlayer player = new LocalPlayer();
    /** Players other than the local one, drawn beside it (none unless added). */
    public final List<AbstractClientPlayer> otherPlayers = new CopyOnWriteArrayList<>();
    public Screen screen;
    private final Window window;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final ResourceManager resourceManager = new ResourceManager();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Runnable> postRenderCallbacks = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;
    private GuiGraphics guiGraphics;
    private int mouseX;
    private int mouseY;

    public Minecraft(File gameDirectory, int width, int height) {
        this.gameDirectory = gameDirectory;
        this.window = new Window(width, height, "JaltaLix");
        this.gameRenderer = new GameRenderer(this);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        // Always queued, even on the game thread, where Minecraft's execute can run the task at
        // once.
        tasks.add(task);
    }

    /** Adds a callback run after the screen is drawn in every frame. */
    public void addPostRenderCallback(Runnable callback) {
        postRenderCallbacks.add(callback);
    }

    public void setScreen(Screen next) {
        if (screen != null && screen != next) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Resizes the window; the GUI follows (the open screen is laid out again). */
    public void resize(int width, int height) {
        window.resize(width, height);
        if (guiGraphics != null) {
            guiGraphics.close();
            guiGraphics = null;
        }
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** The mouse position in GUI coordinates, as the last input line left it. */
    public void setMousePosition(int x, int y) {
        this.mouseX = x;
        this.mouseY = y;
    }

    /** One frame: queued tasks, one tick, the world, the open screen, post-render callbacks. */
    public void runFrame(boolean swap, Runnable beforeSwap) {
        // Only the tasks queued before this frame; those they queue wait for the next one.
        for (int i = tasks.size(); i > 0; i--) {
            tasks.poll().run();
        }
        tick();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        gameRenderer.renderLevel(partialTick);
        if (screen != null) {
            if (guiGraphics == null) {
                guiGraphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            }
            screen.render(guiGraphics, mouseX, mouseY, partialTick);
            guiGraphics.flush();
        }
        for (Runnable callback : postRenderCallbacks) {
            callback.run();
        }
        if (beforeSwap != null) {
            beforeSwap.run();
        }
        if (swap) {
            window.updateDisplay();
        }
    }

    private void tick() {
        player.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public Entity getCameraEntity() {
        // Always the local player; in Minecraft the camera entity can be another, as when
        // spectating.
        return player;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }
}
