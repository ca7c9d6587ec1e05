// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderStateShard (plain host stand-in, not the real class).
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/**
 * One piece of GL state a render type sets up and clears. Drawing does nothing here, so the
 * setup and clear actions only run when asked; the shared shards are kept so render types can be
 * built from them and compared.
 */
public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /**
     * Runs the stored action; every shard built in this file has an empty one, whereas the real
     * shards change GL state such as blending or culling.
     */
    public void m_110185_() { setupState.run(); }

    public void m_110188_() { clearState.run(); }

    @Override
    public String toString() { return name; }

    // ---- shared shards (both names read by callers; the Mojang name is the same object) ----
    public static final TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency", () -> { }, () -> { });
    public static final TransparencyStateShard NO_TRANSPARENCY = f_110134_;
    public static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency", () -> { }, () -> { });
    public static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", () -> { }, () -> { });
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = f_110139_;

    /**
     * These shared shader shards get no supplier, unlike the real ones, which each name the game
     * renderer's matching shader getter.
     */
    public static final ShaderStateShard f_173104_ = new ShaderStateShard();
    public static final ShaderStateShard f_173091_ = new ShaderStateShard();
    public static final ShaderStateShard f_173086_ = new ShaderStateShard();
    public static final ShaderStateShard RENDERTYPE_TEXT_SHADER = f_173086_;
    public static final ShaderStateShard f_173114_ = new ShaderStateShard();
    public static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER = f_173114_;
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard();

    public static final CullStateShard f_110110_ = new CullStateShard(false);
    public static final CullStateShard NO_CULL = f_110110_;
    public static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    public static final LightmapStateShard LIGHTMAP = f_110152_;
    public static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    public static final OverlayStateShard OVERLAY = f_110154_;
    public static final LayeringStateShard f_110119_ = new LayeringStateShard("view_offset_z_layering", () -> { }, () -> { });
    public static final OutputStateShard f_110126_ = new OutputStateShard("particles_target", () -> { }, () -> { });
    public static final OutputStateShard f_110127_ = new OutputStateShard("weather_target", () -> { }, () -> { });
    public static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    public static final WriteMaskStateShard COLOR_WRITE = f_110115_;

    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<net.minecraft.client.renderer.ShaderInstance>> shader;

        /**
         * The supplier is kept but never set as the current shader, as the real setup action does.
         */
        public ShaderStateShard(Supplier<net.minecraft.client.renderer.ShaderInstance> shader) {
            super("shader", () -> { }, () -> { });
            this.shader = Optional.of(shader);
        }

        public ShaderStateShard() {
            super("shader", () -> { }, () -> { });
            this.shader = Optional.empty();
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        private final Optional<ResourceLocation> texture;
        private final boolean blur;
        private final boolean mipmap;

        /**
         * The real setup binds this texture with the blur and mipmap settings; here nothing is
         * bound.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture", () -> { }, () -> { });
            this.texture = Optional.of(texture);
            this.blur = blur;
            this.mipmap = mipmap;
        }

        /** No texture. */
        TextureStateShard() {
            super("texture", () -> { }, () -> { });
            this.texture = Optional.empty();
            this.blur = false;
            this.mipmap = false;
        }

        @Override
        public String toString() { return name + "[" + texture + "(blur=" + blur + ", mipmap=" + mipmap + ")]"; }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class CullStateShard extends RenderStateShard {
        private final boolean cull;

        /**
         * Cull, lightmap and overlay shards print only their name here; the real ones extend a
         * boolean shard that also prints the flag.
         */
        public CullStateShard(boolean cull) {
            super("cull", () -> { }, () -> { });
            this.cull = cull;
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        private final boolean lightmap;

        public LightmapStateShard(boolean lightmap) {
            super("lightmap", () -> { }, () -> { });
            this.lightmap = lightmap;
        }
    }

    public static class OverlayStateShard extends RenderStateShard {
        private final boolean overlay;

        public OverlayStateShard(boolean overlay) {
            super("overlay", () -> { }, () -> { });
            this.overlay = overlay;
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor;
        private final boolean writeDepth;

        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state", () -> { }, () -> { });
            this.writeColor = writeColor;
            this.writeDepth = writeDepth;
        }
    }
}
