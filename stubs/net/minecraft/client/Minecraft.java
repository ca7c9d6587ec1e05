// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft (plain host stand-in, not the real class).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import java.util.function.Function;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * The client. No client is started here, so {@link #getInstance()} stays null until one is
 * constructed; fields hold what a running client would have put there. Fields that the code reads
 * under both names (level/f_91073_, player/f_91074_, ...) are declared under both.
 */
public class Minecraft {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public ClientLevel level;
    public ClientLevel f_91073_;
    public LocalPlayer player;
    public LocalPlayer f_91074_;
    public GameRenderer gameRenderer;
    public GameRenderer f_91063_;
    public Options options;
    public Options f_91066_;
    public Font font;
    public Font f_91062_;
    public Screen screen;
    public Screen f_91080_;
    public MultiPlayerGameMode gameMode;
    public MultiPlayerGameMode f_91072_;
    public LevelRenderer f_91060_;
    public ParticleEngine f_91061_;
    public Entity f_91076_;
    public HitResult f_91077_;

    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final ToastComponent toasts = new ToastComponent();
    private Window window;
    private RenderTarget mainRenderTarget;
    private ResourceManager resourceManager;
    private BlockRenderDispatcher blockRenderer;
    private EntityRenderDispatcher entityRenderDispatcher;
    private BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private ItemRenderer itemRenderer;
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private boolean fabulousGraphics;
    private boolean paused;
    private float partialTick;
    private int fps;
    private boolean running = true;
    /**
     * The tracker ignores runsNormally and gives partialTick, which nothing here sets, so it stays
     * 0; a running client advances it every frame.
     */
    private final DeltaTracker timer = runsNormally -> partialTick;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }
    public static Minecraft getInstance() { return m_91087_(); }

    /** Whether the main target is drawn with the separate transparency targets ("fabulous" graphics). */
    public static boolean m_91085_() {
        // fabulousGraphics is never set, so this is always false; Minecraft reads the graphics
        // mode from the options.
        return instance != null && instance.fabulousGraphics;
    }

    /**
     * Only stores the screen in both fields; Minecraft also calls removed() on the old screen and
     * initialises the new one, and when given null with no level it opens the title screen.
     */
    public void m_91152_(Screen screen) {
        this.screen = screen;
        this.f_91080_ = screen;
    }
    public void setScreen(Screen screen) { m_91152_(screen); }

    public SoundManager m_91106_() { return soundManager; }
    public SoundManager getSoundManager() { return m_91106_(); }

    public boolean m_91104_() { return paused; }
    public boolean isPaused() { return m_91104_(); }

    /**
     * The window, render target, resource manager, renderers and connection are never assigned
     * here, so their getters give null.
     */
    public Window m_91268_() { return window; }
    public RenderTarget m_91385_() { return mainRenderTarget; }
    public ResourceManager m_91098_() { return resourceManager; }
    public ResourceManager getResourceManager() { return m_91098_(); }
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }
    public BlockRenderDispatcher getBlockRenderer() { return m_91289_(); }
    public TextureManager m_91097_() { return textureManager; }
    public TextureManager getTextureManager() { return m_91097_(); }

    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return m_91290_(); }

    public RenderBuffers m_91269_() { return renderBuffers; }
    public RenderBuffers renderBuffers() { return m_91269_(); }

    public ModelManager m_91304_() { return modelManager; }
    public ModelManager getModelManager() { return m_91304_(); }

    /** Looks sprites up in the atlas with that id. */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) { return modelManager.m_119428_(atlas)::m_118316_; }
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) { return m_91258_(atlas); }
    public ItemRenderer m_91291_() { return itemRenderer; }
    public BlockColors m_91298_() { return blockColors; }
    public BlockColors getBlockColors() { return m_91298_(); }
    public BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }
    public EntityModelSet m_167973_() { return entityModels; }
    public EntityModelSet getEntityModels() { return m_167973_(); }
    public ToastComponent m_91300_() { return toasts; }

    public Entity m_91288_() { return cameraEntity; }

    public float m_91296_() { return partialTick; }
    public float getPartialTick() { return m_91296_(); }
    public DeltaTracker getTimer() { return timer; }

    public ClientPacketListener m_91403_() { return connection; }
    public ClientPacketListener getConnection() { return m_91403_(); }

    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    /** Whether the entity is drawn with the glowing outline; outlines are drawn only by a running client. */
    public boolean m_91314_(Entity entity) { return false; }

    public int m_260875_() { return fps; }

    public void m_91395_() { running = false; }

    /**
     * Runs the task at once on the calling thread; Minecraft queues it for the client thread when
     * called from another thread.
     */
    public void m_6937_(Runnable task) { task.run(); }
    public void execute(Runnable task) { m_6937_(task); }
}
