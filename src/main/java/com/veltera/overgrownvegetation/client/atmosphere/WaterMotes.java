/*
 * Draws a field of drifting motes around the camera underwater, with a custom shader. The tick
 * eases a murk level toward a target set by the camera's biome. Render turns murk into how many of
 * a fixed set of buffer slots count as alive. It then sets camera, light, flow and colour
 * uniforms, binds the depth texture to unit 6 and draws one static vertex buffer. The buffer is
 * rebuilt only when the tier's slot count changes, and clear resets murk and the drawn count.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.client.UnderwaterMoteParticle;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.ModShaders;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/** The underwater drifting-mote field. Overgrown water holds the full, murky field;
 *  overgrown-ish water a thinner one, and clear water only a small clean share.
 *
 *  Every mote is a slot in one static vertex buffer; the shader places and colours
 *  them from the uniforms set each frame. */
public final class WaterMotes {

    /**
     * Slot counts per atmosphere tier; tiers past the last entry use the last one, and every count
     * is capped at MAX_SLOTS.
     */
    static final int[] COUNTS = {2400, 1500, 700};
    static final float CLEAR_SHARE = 0.12F;   // share of slots drawn even in clear water
    static final float MURK_OVERGROWTH = 0.65F;

    static final float EDGE = 0.045F;
    static final float HALF = 16.0F;
    static final float HALF_H = 10.0F;
    static final float BOTTOM_SHARE = 0.4F;
    static final float BOTTOM_BAND = 2.5F;
    static final float SINK = 0.0006F;

    // Mote colours handed to the shader; PEAT and ALGAE also pass a fourth value as .w.
    static final float[] SPORE = {0.56F, 0.69F, 0.25F};
    static final float[] PEAT = {0.42F, 0.32F, 0.20F, 0.30F};
    static final float[] ALGAE = {0.80F, 0.86F, 0.74F, 0.15F};
    static final float[] CLEAR = {0.82F, 0.88F, 0.92F};

    static final float NIGHT = 0.25F;         // the floor visibility never dips below

    private static final int MAX_SLOTS = 4096;

    /**
     * The buffer and the slot count it was built for; the two must change together or ensureGl
     * would skip a needed rebuild.
     */
    private static VertexBuffer vbo;
    private static int builtSlots;
    /**
     * The DepthMap uniform location is cached per shader instance and looked up again whenever the
     * instance changes.
     */
    private static ShaderInstance locShader;
    private static int locDepth = -1;

    /** Smoothed murk, eased toward murkTarget by the main-thread tick. */
    private static float murk;
    private static float murkTarget;
    private static int drawn;

    private WaterMotes() {
    }

    public static boolean active() {
        return VisualQuality.underwater() && VisualQuality.motes()
                && ModShaders.waterMotes() != null && WaterDepth.ready();
    }

    static String describe() {
        return String.format("水中の浮遊物 %s 濁り %.2f 描いた %d", active(), murk, drawn);
    }

    static void tick(ClientLevel level) {
        Holder<Biome> biome = level.m_204166_(BlockPos.m_274446_(
                Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()));
        murkTarget = biome.m_203565_(ModBiomes.OVERGROWN) || biome.m_203565_(ModBiomes.OVERGROWN_OCEAN)
                || biome.m_203565_(ModBiomes.OVERGROWN_RIVER)
                ? 1.0F
                : UnderwaterMoteParticle.overgrownWater(biome) ? MURK_OVERGROWTH : 0.0F;
        // Eases 2% of the remaining gap per tick; going from 0 toward 1, murk passes half after
        // about 34 ticks (0.98^34 ≈ 0.50).
        murk += (murkTarget - murk) * 0.02F;
    }

    static void clear() {
        murk = 0;
        drawn = 0;
    }

    private static int count() {
        // For example, atmosphere tier 5 clamps to index 2 and gives 700 slots.
        return Math.min(MAX_SLOTS, COUNTS[Math.min(COUNTS.length - 1, VisualQuality.atmosphereTier())]);
    }

    static void render(RenderLevelStageEvent event) {
        // Reset first so frames that return early report zero drawn.
        drawn = 0;
        ShaderInstance shader = ModShaders.waterMotes();
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || !active()) {
            return;
        }
        int slots = count();
        // With 2400 slots, murk 0 gives round(288) = 288, murk 0.65 gives round(2400 × 0.692) =
        // 1661 and murk 1 gives all 2400.
        int target = Math.round(slots * (CLEAR_SHARE + (1.0F - CLEAR_SHARE) * murk));
        if (target <= 0) {
            return;
        }
        ensureGl(slots);

        // A paused game freezes the drift.
        float pt = mc.m_91104_() ? 0.0F : event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        BlockPos eye = BlockPos.m_274446_(cam);
        BlockPos.MutableBlockPos lit = eye.m_122032_();
        // Climbs at most 32 blocks while still in water, so sky light is read just above the water
        // column rather than inside it.
        for (int i = 0; i < 32 && level.m_6425_(lit).m_205070_(FluidTags.f_13131_); i++) {
            lit.m_122184_(0, 1, 0);
        }
        float daylight = SunLight.daylight(level, SunLight.sunDirection(level, pt), pt);
        // Sky light counts for 25% in full dark and 100% in full daylight; block light at the eye
        // counts at 80%, and the brighter of the two wins.
        float ambient = Math.max(level.m_45517_(LightLayer.SKY, lit) / 15.0F * (0.25F + 0.75F * daylight),
                level.m_45517_(LightLayer.BLOCK, eye) / 15.0F * 0.80F);
        float look = NIGHT + (1.0F - NIGHT) * ambient;

        // The camera's x and z are wrapped to 2048 blocks so they keep float precision.
        double rw = 2048.0;
        // Floor and fraction are wrapped separately, e.g. x = -1.25 gives floorMod(-2, 2048) =
        // 2046 plus 0.75, so 2046.75.
        float mx = (float) Math.floorMod((long) Math.floor(cam.f_82479_), (long) rw) + (float) (cam.f_82479_ - Math.floor(cam.f_82479_));
        float mz = (float) Math.floorMod((long) Math.floor(cam.f_82481_), (long) rw) + (float) (cam.f_82481_ - Math.floor(cam.f_82481_));
        shader.m_173356_("CamMod").m_5805_(mx, (float) cam.f_82480_, mz, 0.0F);

        // The z slot carries the alive-slot target and w the edge value.
        shader.m_173356_("Clock").m_5805_((float) Atmosphere.time(pt), 0.0F, target, EDGE);
        shader.m_173356_("Box").m_5805_(HALF, HALF_H, BOTTOM_SHARE, BOTTOM_BAND);
        shader.m_173356_("Flow").m_5805_(WaterCurrent.x(), WaterCurrent.z(), SINK, 0.0F);
        shader.m_173356_("Look").m_5805_(look, murkShare(slots, target), 0.0F, 0.0F);
        shader.m_173356_("Spore").m_5805_(SPORE[0], SPORE[1], SPORE[2], 0.0F);
        shader.m_173356_("Peat").m_5805_(PEAT[0], PEAT[1], PEAT[2], PEAT[3]);
        shader.m_173356_("Algae").m_5805_(ALGAE[0], ALGAE[1], ALGAE[2], ALGAE[3]);
        shader.m_173356_("Clear").m_5805_(CLEAR[0], CLEAR[1], CLEAR[2], 0.0F);
        // Offsets of the depth map origin and base height from the camera, with 192 in the z slot.
        shader.m_173356_("DepthA").m_5805_(
                (float) (WaterDepth.originX() - cam.f_82479_),
                (float) (WaterDepth.originZ() - cam.f_82481_),
                192.0F,
                (float) (WaterDepth.baseY() - cam.f_82480_));

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        vbo.m_85921_();
        PortRender.setDefaultUniforms(shader, VertexFormat.Mode.QUADS, PortRender.modelView(event),
                event.getProjectionMatrix(), mc.m_91268_());
        shader.m_173363_();
        // The location is looked up after apply so the program is already bound when glUniform1i
        // sets the sampler to unit 6.
        if (locShader != shader) {
            locShader = shader;
            locDepth = GL20.glGetUniformLocation(shader.m_108943_(), "DepthMap");
        }
        GL20.glUniform1i(locDepth, 6);
        // The active unit is restored after binding unit 6, so later texture calls act on the unit
        // that was active before.
        int unit = GlStateManager._getActiveTexture();
        RenderSystem.activeTexture(GL13.GL_TEXTURE6);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, WaterDepth.textureId());
        RenderSystem.activeTexture(unit);
        vbo.m_166882_();
        // The whole buffer is drawn; target reaches the shader only through Clock.
        drawn = target;
        shader.m_173362_();
        RenderSystem.activeTexture(GL13.GL_TEXTURE6);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        RenderSystem.activeTexture(unit);
        VertexBuffer.m_85931_();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** The share of drawn motes beyond the clear-water baseline. */
    private static float murkShare(int slots, int target) {
        // Clear-water slots still alive at this murk; e.g. 2400 slots at murk 0.5 gives 144 of a
        // 1344 target, so the share is 1 − 144/1344 ≈ 0.89. At murk 0 the share is 0, and at murk
        // 1 it is 1.
        float clearAlive = slots * CLEAR_SHARE * (1.0F - murk);
        return Mth.m_14036_(1.0F - clearAlive / Math.max(1, target), 0.0F, 1.0F);
    }

    private static void ensureGl(int slots) {
        // Rebuilds only when the slot count differs from what the current buffer holds.
        if (vbo != null && builtSlots == slots) {
            return;
        }
        if (vbo != null) {
            vbo.close();
        }
        builtSlots = slots;
        BufferBuilder b = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        for (int i = 0; i < slots; i++) {
            // Twelve vertices, three quads, per slot; each position stores only the slot and
            // vertex index, and the shader derives the real placement.
            for (int v = 0; v < 12; v++) {
                b.m_5483_(i, v, 0.0).m_5752_();
            }
        }
        BufferBuilder.RenderedBuffer built = b.m_231175_();
        // Static usage fits because the contents only change by building a new buffer.
        vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vbo.m_85921_();
        vbo.m_231221_(built);
        VertexBuffer.m_85931_();
    }
}
