// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderType (plain host stand-in, not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> FIXED = new HashMap<>();
    private static final Map<String, Map<ResourceLocation, RenderType>> BY_TEXTURE = new HashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public VertexFormat m_110508_() { return format; }
    public VertexFormat format() { return m_110508_(); }

    public VertexFormat.Mode m_173186_() { return mode; }
    public VertexFormat.Mode mode() { return m_173186_(); }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return m_173215_(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    // ---- the shared render types (one instance each) ----
    private static RenderType fixed(String name, VertexFormat format, boolean sortOnUpload) {
        // These shared types get a composite state with every shard left at the builder defaults,
        // so they have no shader, texture or lightmap of their own. The game's solid, cutout and
        // translucent types each set their own shader and states.
        return FIXED.computeIfAbsent(name, n -> m_173215_(n, format, VertexFormat.Mode.QUADS, 2097152, true, sortOnUpload,
                CompositeState.m_110628_().m_110691_(false)));
    }

    public static RenderType m_110451_() { return fixed("solid", DefaultVertexFormat.f_85811_, false); }
    public static RenderType solid() { return m_110451_(); }
    public static RenderType m_110457_() { return fixed("cutout_mipped", DefaultVertexFormat.f_85811_, false); }
    public static RenderType cutoutMipped() { return m_110457_(); }
    public static RenderType m_110466_() { return fixed("translucent", DefaultVertexFormat.f_85811_, true); }
    public static RenderType translucent() { return m_110466_(); }
    public static RenderType guiOverlay() { return fixed("gui_overlay", DefaultVertexFormat.f_85815_, false); }

    // ---- render types made per texture ----
    private static RenderType textured(String name, ResourceLocation texture, boolean sortOnUpload) {
        // Entity types here set only the texture shard and leave every other shard at the builder
        // defaults. The game's entity types also pick their own shader, transparency, lightmap and
        // overlay.
        return BY_TEXTURE.computeIfAbsent(name, n -> new HashMap<>()).computeIfAbsent(texture,
                t -> m_173215_(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, sortOnUpload,
                        CompositeState.m_110628_().m_173290_(new TextureStateShard(t, false, false)).m_110691_(true)));
    }

    public static RenderType m_110446_(ResourceLocation texture) { return textured("entity_solid", texture, false); }
    public static RenderType entitySolid(ResourceLocation texture) { return m_110446_(texture); }
    public static RenderType m_110452_(ResourceLocation texture) { return textured("entity_cutout", texture, false); }
    public static RenderType entityCutout(ResourceLocation texture) { return m_110452_(texture); }
    public static RenderType m_110458_(ResourceLocation texture) { return textured("entity_cutout_no_cull", texture, false); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return m_110458_(texture); }
    public static RenderType m_110464_(ResourceLocation texture) { return textured("entity_cutout_no_cull_z_offset", texture, false); }
    public static RenderType m_110470_(ResourceLocation texture) { return textured("entity_translucent_cull", texture, true); }
    public static RenderType m_110476_(ResourceLocation texture) { return textured("entity_smooth_cutout", texture, false); }
    public static RenderType m_110479_(ResourceLocation texture) { return textured("entity_decal", texture, false); }
    public static RenderType m_110482_(ResourceLocation texture) { return textured("entity_no_outline", texture, true); }
    public static RenderType m_110473_(ResourceLocation texture) { return textured("entity_translucent", texture, true); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return m_110473_(texture); }
    public static RenderType m_110443_(ResourceLocation texture, boolean outline) {
        return textured(outline ? "entity_translucent" : "entity_translucent_no_outline", texture, true);
    }
    public static RenderType m_110488_(ResourceLocation texture) { return textured("eyes", texture, true); }
    public static RenderType eyes(ResourceLocation texture) { return m_110488_(texture); }
    public static RenderType m_110431_(ResourceLocation texture) { return textured("armor_cutout_no_cull", texture, false); }
    public static RenderType m_110485_(ResourceLocation texture) { return textured("entity_shadow", texture, true); }
    public static RenderType m_234338_(ResourceLocation texture) { return textured("entity_translucent_emissive", texture, true); }

    public static final class CompositeState {
        final TextureStateShard textureState;
        final ShaderStateShard shaderState;
        final TransparencyStateShard transparencyState;
        final CullStateShard cullState;
        final LightmapStateShard lightmapState;
        final OverlayStateShard overlayState;
        final LayeringStateShard layeringState;
        final OutputStateShard outputState;
        final WriteMaskStateShard writeMaskState;
        final boolean outline;

        @Override
        public String toString() {
            return "CompositeState[" + textureState + ", " + shaderState + ", " + transparencyState + ", " + cullState
                    + ", " + lightmapState + ", " + overlayState + ", " + layeringState + ", " + outputState + ", "
                    + writeMaskState + ", outline=" + outline + "]";
        }

        CompositeState(CompositeStateBuilder b, boolean outline) {
            this.textureState = b.textureState;
            this.shaderState = b.shaderState;
            this.transparencyState = b.transparencyState;
            this.cullState = b.cullState;
            this.lightmapState = b.lightmapState;
            this.overlayState = b.overlayState;
            this.layeringState = b.layeringState;
            this.outputState = b.outputState;
            this.writeMaskState = b.writeMaskState;
            this.outline = outline;
        }

        public static CompositeStateBuilder m_110628_() { return new CompositeStateBuilder(); }
        public static CompositeStateBuilder builder() { return m_110628_(); }

        public static class CompositeStateBuilder {
            private TextureStateShard textureState = new TextureStateShard();
            private ShaderStateShard shaderState = new ShaderStateShard();
            private TransparencyStateShard transparencyState = RenderStateShard.f_110134_;
            private CullStateShard cullState = new CullStateShard(true);
            private LightmapStateShard lightmapState = new LightmapStateShard(false);
            private OverlayStateShard overlayState = new OverlayStateShard(false);
            /**
             * Layering and output stay null unless set, and no output setter is shown. The game's
             * builder starts them at no layering and the main render target.
             */
            private LayeringStateShard layeringState;
            private OutputStateShard outputState;
            private WriteMaskStateShard writeMaskState = new WriteMaskStateShard(true, true);

            public CompositeStateBuilder m_173290_(TextureStateShard s) { textureState = s; return this; }
            public CompositeStateBuilder setTextureState(TextureStateShard s) { return m_173290_(s); }
            public CompositeStateBuilder m_173292_(ShaderStateShard s) { shaderState = s; return this; }
            public CompositeStateBuilder setShaderState(ShaderStateShard s) { return m_173292_(s); }
            public CompositeStateBuilder m_110685_(TransparencyStateShard s) { transparencyState = s; return this; }
            public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { return m_110685_(s); }
            public CompositeStateBuilder m_110661_(CullStateShard s) { cullState = s; return this; }
            public CompositeStateBuilder setCullState(CullStateShard s) { return m_110661_(s); }
            public CompositeStateBuilder m_110671_(LightmapStateShard s) { lightmapState = s; return this; }
            public CompositeStateBuilder setLightmapState(LightmapStateShard s) { return m_110671_(s); }
            public CompositeStateBuilder m_110677_(OverlayStateShard s) { overlayState = s; return this; }
            public CompositeStateBuilder setOverlayState(OverlayStateShard s) { return m_110677_(s); }
            public CompositeStateBuilder m_110669_(LayeringStateShard s) { layeringState = s; return this; }
            public CompositeStateBuilder m_110687_(WriteMaskStateShard s) { writeMaskState = s; return this; }
            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { return m_110687_(s); }

            public CompositeState m_110691_(boolean outline) { return new CompositeState(this, outline); }
            public CompositeState createCompositeState(boolean outline) { return m_110691_(outline); }
        }
    }

    private static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            // Setup and clear are empty here, so applying this type changes no render state. The
            // game's composite render type runs the setup and clear of each state shard in its
            // composite state.
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
            this.state = state;
        }

        @Override
        public String toString() { return "RenderType[" + name + ":" + state + "]"; }
    }
}
