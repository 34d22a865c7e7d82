// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft: only what Skyfront uses.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.opengl.GL11;

import standin.Net;

/**
 * The client. The start builds it with {@link #Minecraft(int, int)}, sets {@link #level}, {@link #player} and the
 * render parts (the fields marked "set by the start"), then calls {@link #tick()} once per game tick.
 */
public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static Minecraft instance;
    private static int fps;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> pendingRunnables = new ArrayDeque<>();
    private final Window window;
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer(20.0F, 0L, mspt -> mspt);
    private final SoundManager soundManager;
    public final Options options;
    public final MouseHandler mouseHandler;
    public final Font font;
    public final Gui gui;
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    public Screen screen;
    @Nullable
    public HitResult hitResult;
    @Nullable
    private Entity cameraEntity;
    private boolean pause;
    // Render parts, private final in the real class; set by the start (null until then).
    public GameRenderer gameRenderer;
    public LevelRenderer levelRenderer;
    public ParticleEngine particleEngine;
    public TextureManager textureManager;
    public EntityRenderDispatcher entityRenderDispatcher;
    public BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    public ItemRenderer itemRenderer;
    public BlockRenderDispatcher blockRenderer;
    public RenderBuffers renderBuffers;
    public RenderTarget mainRenderTarget;
    public ModelManager modelManager;
    public EntityModelSet entityModels;
    public ResourceManager resourceManager;

    /** Stand-in constructor: a client with a window of this size in pixels; becomes {@link #getInstance()}. */
    public Minecraft(int width, int height) {
        instance = this;
        this.window = new Window(width, height);
        this.options = new Options(this, new File("."));
        this.mouseHandler = new MouseHandler(this);
        this.font = new Font();
        this.gui = new Gui(this);
        this.soundManager = new SoundManager(options);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** One client tick, in the order of the real one. */
    public void tick() {
        // Pauses for any pause screen; Minecraft also needs a singleplayer server that is not open
        // to LAN.
        pause = screen != null && screen.isPauseScreen();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        Net.flushClientBound();
        runAllTasks();
        if (screen != null) {
            screen.tick();
        }
        if (screen == null && player != null) {
            handleKeybinds();
        }
        if (!pause) {
            gui.tick(pause);
        }
        if (!pause && gameRenderer != null) {
            gameRenderer.tick();
        }
        if (!pause && level != null && levelRenderer != null) {
            levelRenderer.tick();
        }
        if (level != null && !pause) {
            level.tickEntities();
        }
        soundManager.tick(pause);
        if (level != null && !pause && particleEngine != null) {
            particleEngine.tick();
        }
        // Frames are rendered only when asked (renderFrame): the mouse movement and the camera are also brought up to
        // date once per tick.
        mouseHandler.handleAccumulatedMovement();
        if (cameraEntity == null) {
            cameraEntity = player;
        }
        if (gameRenderer != null && level != null && cameraEntity != null) {
            // Partial tick 1.0 sets the camera from the entity's current position and angles, not
            // a point between ticks.
            gameRenderer.getMainCamera().setup(level, cameraEntity, !options.getCameraType().isFirstPerson(),
                    options.getCameraType().isMirrored(), 1.0F);
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Stand-in: the render half of the real runTick, one frame: the mouse, then RenderFrameEvent.Pre, the frame drawn
     * into the cleared main target, Post. The picture is not shown (no window).
     */
    public void renderFrame() {
        mouseHandler.handleAccumulatedMovement();
        mainRenderTarget.bindWrite(true);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, ON_OSX);
        // This timer never advances, so listeners and the renderer always see partial tick 0;
        // Minecraft advances it at the start of each frame.
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(timer));
        gameRenderer.render(timer, true);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(timer));
        mainRenderTarget.unbindWrite();
    }

    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) {
            options.setCameraType(options.getCameraType().cycle());
        }
        while (options.keyInventory.consumeClick()) {
            setScreen(new InventoryScreen(player));
        }
        while (options.keyChat.consumeClick()) {
            // Opens chat outright; Minecraft's openChatScreen first checks whether chat is allowed
            // and may show a message instead.
            setScreen(new ChatScreen(""));
        }
        while (options.keyAttack.consumeClick()) {
            clickInput(0, options.keyAttack, InteractionHand.MAIN_HAND);
        }
        while (options.keyUse.consumeClick()) {
            // With no vanilla use action, an uncancelled event moves on to the off hand; Minecraft
            // first tries using the item or block with that hand.
            for (InteractionHand hand : InteractionHand.values()) {
                if (clickInput(1, options.keyUse, hand)) {
                    break;
                }
            }
        }
    }

    /** Posts the interaction event; true when it was cancelled (the vanilla action then does not run). */
    private boolean clickInput(int button, KeyMapping keyMapping, InteractionHand hand) {
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                new InputEvent.InteractionKeyMappingTriggered(button, keyMapping, hand));
        if (event.isCanceled() && event.shouldSwingHand() && player != null) {
            player.swing(hand);
        }
        return event.isCanceled();
    }

    public void setScreen(@Nullable Screen guiScreen) {
        Screen old = screen;
        // A null screen stays null in this stub; Minecraft opens the title screen when there is no
        // level and the death screen for a dying player.
        if (guiScreen != null) {
            ScreenEvent.Opening event = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(old, guiScreen));
            if (event.isCanceled()) {
                return;
            }
            guiScreen = event.getNewScreen();
        }
        // No ScreenEvent.Closing is posted before removed() in this stub, unlike NeoForge.
        if (old != null && guiScreen != old) {
            old.removed();
        }
        screen = guiScreen;
        if (guiScreen != null) {
            guiScreen.added();
            mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            // Minecraft, unlike this stub, also resumes paused sounds when the screen closes.
            mouseHandler.grabMouse();
        }
    }

    /** Logs out: posts LoggingOut, stops the sounds and clears the level and player. */
    public void disconnect() {
        // The connection argument is always null in this stub; NeoForge passes the player's
        // connection when there is one.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player, null));
        gameMode = null;
        setScreen(null);
        soundManager.stop();
        cameraEntity = null;
        level = null;
        player = null;
        pendingRunnables.clear();
    }

    public boolean isPaused() {
        return pause;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** On the game thread the task runs at once, as the real event loop does; otherwise it waits for the tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tell(task);
        }
    }

    public void tell(Runnable task) {
        synchronized (pendingRunnables) {
            pendingRunnables.add(task);
        }
    }

    private void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (pendingRunnables) {
                task = pendingRunnables.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public int getFps() {
        // Nothing in this stub sets fps, so this is always 0; Minecraft recounts it each second
        // from rendered frames.
        return fps;
    }

    @Nullable
    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity viewingEntity) {
        this.cameraEntity = viewingEntity;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
