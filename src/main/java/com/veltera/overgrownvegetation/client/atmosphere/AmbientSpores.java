/*
 * Draws drifting spores around the camera from a static vertex buffer whose vertices hold only
 * slot and corner indices; the shader computes their positions. tick refreshes a 16×16 window of
 * 8-block cells around the player, one sixteenth per call, recording density (1 in overgrown-like
 * biomes, scaled air-spore level elsewhere), a ceiling height and each cell's world coordinates.
 * render packs these into an RG32F texture every frame and binds it with the wind-history texture
 * and an optional sun map. ensureGl rebuilds the buffer only when the tier's particle count
 * changes; ceilingMode and litOverride are read on every frame.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.ModShaders;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.data.AtmosphereCave;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.nio.FloatBuffer;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;

/** 环境孢子：在玩家周围的粗网格上扫描过生长区与空气孢子密度，
 *  用共享顶点缓冲与密度贴图在着色器中绘制漂浮孢子。 */
final class AmbientSpores {

    /** 槽位上限；实际数量取 spores.counts 的当前档 */
    private static final int MAX_SLOTS = 4096;

    /** 扫描网格边长（格，每格 8 方块）；每 tick 扫 16 格，16 tick 刷新一轮 */
    private static final int N = 16;

    /** 孢子颜色 */
    private static final float R = 0.32f, G = 0.5f, B = 0.22f;

    /** 每槽 12 个顶点的静态缓冲，顶点坐标只作索引，位置由着色器计算 */
    private static VertexBuffer vbo;

    /** RG32F 贴图：r=密度，g=顶面高度 */
    private static int densityTexture = -1;
    /**
     * Native buffer of N*N*2 floats, allocated once together with the texture and reused for every
     * upload.
     */
    private static FloatBuffer densityUpload;

    /** 每格密度、顶面高度、是否仅空气孢子与格坐标（按格坐标取模环形存放） */
    private static final float[] DENSITY = new float[N * N];
    private static final int[] TOPS = new int[N * N];
    private static final boolean[] AIR_ONLY = new boolean[N * N];
    private static final int[] CELL_X = new int[N * N];
    private static final int[] CELL_Z = new int[N * N];
    /**
     * Density and top interleaved, two floats per cell, in texture order with row = world cell z
     * mod N.
     */
    private static final float[] TEXELS = new float[N * N * 2];

    /**
     * Slot count the current vbo was built for; any other count makes ensureGl rebuild it.
     */
    private static int builtSlots;

    /**
     * Next cell index to scan, 0..255, wrapping so each tick resumes where the previous one
     * stopped.
     */
    private static int scanAt;
    /**
     * True when any cell has density above 0, whether from an overgrown biome or from air spores.
     */
    private static boolean anyOvergrown;

    /**
     * Uniform locations are cached for this shader instance and queried again only when the
     * instance changes.
     */
    private static ShaderInstance locShader;
    private static int locWind = -1;
    private static int locDensity = -1;
    private static int locSunMap = -1;

    /** 顶面模式（由外部设定）：1、2 时数量按过生长比例削减；1 时 Sky.x 为 0 */
    static int ceilingMode = 0;

    /** 打光强度覆写；小于 0 时用 litBoost */
    static float litOverride = -1f;

    /** 有密度格、着色器就绪且数量大于 0 时可见 */
    static boolean visible() {
        return anyOvergrown && ModShaders.ambientSpores() != null && count() > 0;
    }

    /** 当前档的粒子数，不超过 MAX_SLOTS */
    private static int count() {
        var counts = DesignData.atmosphere().spores().counts();
        // The tier is clamped to the last entry, so a quality tier beyond the table reuses the top
        // count.
        int tier = Math.min(counts.length - 1, VisualQuality.atmosphereTier());
        return Math.min(MAX_SLOTS, counts[tier]);
    }

    static void clear() {
        Arrays.fill(DENSITY, 0f);
        // Integer.MIN_VALUE marks a slot as never scanned; fillTexels gives such slots no ceiling.
        Arrays.fill(CELL_X, Integer.MIN_VALUE);
        anyOvergrown = false;
        scanAt = 0;
    }

    /** 每 tick 扫描 16 格：判定过生长或空气孢子密度，
     *  并取格中心与四个对角点的 MOTION_BLOCKING 最高值作顶面 */
    static void tick(ClientLevel level, LocalPlayer player) {
        // With motes off the grid is wiped, so turning them back on starts from empty.
        if (!VisualQuality.motes()) { clear(); return; }
        if (ModShaders.ambientSpores() == null) {
            return; // 着色器未就绪：保留上轮数据
        }
        // The window origin is the player's cell minus 8, spanning −8..+7 cells; e.g. x = −3
        // floors to cell −1, origin −9.
        int baseX = Math.floorDiv(Mth.m_14107_(player.m_20185_()), 8) - N / 2;
        int baseZ = Math.floorDiv(Mth.m_14107_(player.m_20189_()), 8) - N / 2;
        int playerY = Mth.m_14107_(player.m_20186_());
        var pos = new BlockPos.MutableBlockPos();
        for (int k = 0; k < 16; k++) {
            int idx = scanAt;
            // At 16 cells per tick over 256 cells, the whole window refreshes every 16 ticks; when
            // the player moves, the same index maps to a new world cell.
            scanAt = (scanAt + 1) % (N * N);
            int wa0x = baseX + idx % N;
            int wa0z = baseZ + idx / N;
            // The slot is the world cell mod N, not the window position, so a cell keeps its slot
            // while the window slides; e.g. cell (−9, 3) goes to row 3, column 7, index 55.
            int cell = Math.floorMod(wa0z, N) * N + Math.floorMod(wa0x, N);
            // The sample point is the cell centre (offset 4 in an 8-block cell), taken at the
            // player's Y.
            int x = wa0x * 8 + 4;
            int z = wa0z * 8 + 4;
            pos.m_122178_(x, playerY, z);
            boolean loaded = level.m_46805_(pos);
            boolean overgrown = loaded
                    && ModBiomes.isOvergrownLike(level.m_204166_(pos));
            // 非过生长格取空气孢子密度
            float airDensity = (!overgrown && loaded
                    ? DesignData.atmosphere().sporeAir().spores() * SporeAir.levelAt(x, z)
                    : 0f);
            DENSITY[cell] = overgrown ? 1f : airDensity;
            AIR_ONLY[cell] = !overgrown && airDensity > 0f;
            CELL_X[cell] = wa0x;
            CELL_Z[cell] = wa0z;
            // Unloaded cells keep MIN_VALUE; otherwise the highest of the centre and four corners
            // 3 blocks out, so a tree just off-centre still lifts the ceiling.
            int top = Integer.MIN_VALUE;
            if (loaded) {
                top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                top = Math.max(top, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x + 3, z + 3));
                top = Math.max(top, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x - 3, z + 3));
                top = Math.max(top, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x + 3, z - 3));
                top = Math.max(top, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x - 3, z - 3));
            }
            TOPS[cell] = top;
        }
        boolean any = false;
        // Recomputed over all cells, not only the 16 just scanned, because a cell may have dropped
        // to zero.
        for (int i = 0; i < N * N; i++) {
            any |= DENSITY[i] > 0f;
        }
        anyOvergrown = any;
    }

    /** 贴图数据：r=密度，g=顶面高度（本格顶 +3，空气孢子格 +sporeCeiling，
     *  再取 3×3 邻格的最高顶）；无数据的格为极高值 */
    private static void fillTexels() {
        for (int i = 0; i < N * N; i++) {
            int cx = CELL_X[i];
            int cz = CELL_Z[i];
            // 1,000,000 stands for no ceiling on slots without data.
            float top = 1_000_000f;
            if (cx != Integer.MIN_VALUE && TOPS[i] != Integer.MIN_VALUE) {
                // Air-only cells rise by sporeCeiling, rounded; overgrown cells rise by 3.
                int y = TOPS[i] + (AIR_ONLY[i]
                        ? Math.round(DesignData.atmosphere().sporeAir().sporeCeiling()) : 3);
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int j = Math.floorMod(cz + dz, N) * N + Math.floorMod(cx + dx, N);
                        // A neighbour counts only if its slot holds exactly that world cell, which
                        // ignores stale wrapped entries; neighbour tops are used raw, without the
                        // +3.
                        if (CELL_X[j] == cx + dx && CELL_Z[j] == cz + dz && TOPS[j] != Integer.MIN_VALUE) {
                            y = Math.max(y, TOPS[j]);
                        }
                    }
                }
                top = y;
            }
            TEXELS[i * 2] = DENSITY[i];
            TEXELS[i * 2 + 1] = top;
        }
    }

    static void render(RenderLevelStageEvent event) {
        if (!VisualQuality.motes()) return;
        var mc = Minecraft.m_91087_();
        var level = mc.f_91073_;
        var shader = ModShaders.ambientSpores();
        if (level == null || shader == null || !visible() || WindHistory.texture() < 0) {
            return;
        }
        var sp = DesignData.atmosphere().spores();
        // 地下按 undergroundKeep 削减数量
        float forestKeep = 1f - ForestPresence.underground() * (1f - sp.undergroundKeep());
        if (ceilingMode == 1 || ceilingMode == 2) forestKeep *= ForestPresence.overgrown();
        int count = Math.round(count() * forestKeep);
        if (count <= 0) return;
        // The buffer is sized for the full tier count, so the reduced count never forces a
        // rebuild; the drawn count goes to the shader in Clock.z.
        ensureGl(count());
        float pt = mc.m_91104_() ? 0f : event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        var feet = BlockPos.m_274446_(cam);
        // 亮度：随昼夜的天光、方块光与洞穴光取最亮者
        float daylight = SunLight.daylight(level, SunLight.sunDirection(level, pt), pt);
        // Sky light is scaled between nightBrightness and 1 by daylight; block light is weighted
        // 0.8.
        float sky = level.m_45517_(LightLayer.SKY, feet) / 15f
                * (sp.nightBrightness() + (1f - sp.nightBrightness()) * daylight);
        float block = level.m_45517_(LightLayer.BLOCK, feet) / 15f;
        float cave = 0f;
        if (CaveLights.mix() > 0f) {
            AtmosphereCave.CaveParams caveParams = DesignData.atmosphere().cave();
            cave = Mth.m_14036_(CaveLights.intensityAt(cam.f_82479_, cam.f_82480_, cam.f_82481_)
                    * CaveLights.lightGain() * caveParams.entityGain() + CaveLights.ambient() * CaveLights.mix(),
                    0f, 1f);
        }
        // light lies in 0.25..1; sky light 15 at full daylight gives 1.
        float light = 0.25f + 0.75f * Math.max(Math.max(sky, block * 0.8f), cave);
        // 盒半宽：boxHalf×2 取不小于它的 2 的幂再减半，限制在 8..32
        float box = Math.max(8f, Math.min(32f, Mth.m_14125_(Math.round(sp.boxHalf() * 2f)) / 2f));
        // Camera X and Z wrap into 0..2048 but keep their fraction, which preserves float
        // precision far from the origin; e.g. 5000.25 becomes 904.25. Y is passed unchanged.
        shader.m_173356_("CamMod").m_5805_(
                (float) Math.floorMod((long) Math.floor(cam.f_82479_), 2048L) + (float) (cam.f_82479_ - Math.floor(cam.f_82479_)),
                (float) cam.f_82480_,
                (float) Math.floorMod((long) Math.floor(cam.f_82481_), 2048L) + (float) (cam.f_82481_ - Math.floor(cam.f_82481_)),
                0f);
        // The wind clock wraps at 1024, one tick behind the WindHistory counter plus the partial
        // tick.
        float windClock = (WindHistory.ticks() - 1L + pt) % 1024f;
        shader.m_173356_("Clock").m_5805_((float) Atmosphere.time(pt), windClock, count, sp.size());
        shader.m_173356_("Box").m_5805_(box, sp.boxHeight(), sp.boxHeight() * 0.2f, box - 1f);
        shader.m_173356_("Look").m_5805_(R, G, B, light);
        setDrift(shader, sp);
        // 有孢子阳光图且存在开阔过生长区时启用阳光遮罩
        boolean sporeSun = CanopySunMap.sporeTexture >= 0 && ForestPresence.openOvergrown() > 0.001f;
        shader.m_173356_("Sky").m_5805_(ceilingMode == 0 || ceilingMode == 2 ? 1f : 0f,
                litOverride >= 0f ? litOverride : sp.litBoost(), sporeSun ? 1f : 0f, 0f);
        float[] sunA = CanopySunMap.SPORE_SUN_A;
        float[] mapA = CanopySunMap.SPORE_MAP_A;
        shader.m_173356_("SunA").m_5805_(sunA[0], sunA[1], sunA[2], sporeSun ? sunA[3] : 0f);
        shader.m_173356_("MapA").m_5805_(mapA[0], mapA[1], mapA[2], mapA[3]);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // 只测深度，不写深度
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        MistFog.setParticleUniforms(shader, event.getCamera().m_90583_());
        vbo.m_85921_();
        PortRender.setDefaultUniforms(shader, VertexFormat.Mode.QUADS, PortRender.modelView(event),
                event.getProjectionMatrix(), mc.m_91268_());
        shader.m_173363_();
        MistFog.bindParticleMap(shader);
        if (locShader != shader) {
            locShader = shader;
            locWind = GL20.glGetUniformLocation(shader.m_108943_(), "WindHist");
            locDensity = GL20.glGetUniformLocation(shader.m_108943_(), "Density");
            locSunMap = GL20.glGetUniformLocation(shader.m_108943_(), "SunMap");
        }
        // The samplers take unit indices 7, 6 and 5; the activeTexture binds below must select the
        // same units.
        GL20.glUniform1i(locWind, 7);
        GL20.glUniform1i(locDensity, 6);
        GL20.glUniform1i(locSunMap, 5);
        // Texels are rebuilt and uploaded every frame, after the shader is applied and before its
        // units are bound.
        uploadDensity();
        // The active unit is saved and restored around the binds so that later rendering sees it
        // unchanged.
        int prevActive = GlStateManager._getActiveTexture();
        RenderSystem.activeTexture(33991);
        GL11.glBindTexture(32879, WindHistory.texture());
        RenderSystem.activeTexture(33990);
        GL11.glBindTexture(3553, densityTexture);
        RenderSystem.activeTexture(33989);
        // Binding 0 with the mask off leaves the unit empty, while Sky.z and SunA.w are 0.
        GL11.glBindTexture(3553, sporeSun ? CanopySunMap.sporeTexture : 0);
        RenderSystem.activeTexture(prevActive);
        vbo.m_166882_();
        shader.m_173362_();
        MistFog.unbindParticleMap();
        // Each unit is unbound after the draw so these textures do not carry over into later
        // passes.
        RenderSystem.activeTexture(33991);
        GL11.glBindTexture(32879, 0);
        RenderSystem.activeTexture(33990);
        GL11.glBindTexture(3553, 0);
        RenderSystem.activeTexture(33989);
        GL11.glBindTexture(3553, 0);
        RenderSystem.activeTexture(prevActive);
        VertexBuffer.m_85931_();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** 写入漂移参数（摆动与旋转） */
    static void setDrift(ShaderInstance shader, AtmosphereTable.SporesParams sp) {
        // The first two components of both uniforms are zero; only the calm, gust and spin values
        // come from the table.
        shader.m_173356_("Drift").m_5805_(0f, 0f, sp.wobbleCalm(), sp.wobbleGust());
        shader.m_173356_("Drift2").m_5805_(0f, 0f, sp.spinCalm(), sp.spinPerBlock());
    }

    private static void uploadDensity() {
        fillTexels();
        // clear, put and flip leave position 0 and a limit of 512 floats for the upload.
        densityUpload.clear();
        densityUpload.put(TEXELS).flip();
        // The previously bound texture is rebound after the upload, leaving other code's binding
        // intact.
        int prevTexture = GlStateManager._getInteger(32873);
        GlStateManager._bindTexture(densityTexture);
        // Pixel-store settings are global GL state, so they are set right before the upload
        // instead of being assumed.
        GL11.glPixelStorei(3314, 0);
        GL11.glPixelStorei(3316, 0);
        GL11.glPixelStorei(3315, 0);
        GL11.glPixelStorei(3317, 4);
        // The whole N×N grid goes up in one call; slot i lands at texel (i mod N, i / N).
        GL11.glTexSubImage2D(3553, 0, 0, 0, N, N, 33319, 5126, densityUpload);
        GlStateManager._bindTexture(prevTexture);
    }

    private static void ensureGl(int slots) {
        // The density texture is created only once; after that only the buffer is rebuilt when the
        // slot count changes.
        if (vbo != null && builtSlots == slots) {
            return;
        }
        if (densityTexture < 0) {
            createDensityTexture();
        }
        if (vbo != null) {
            // The old buffer is closed before its replacement is built so its GL storage is
            // released.
            vbo.close();
        }
        builtSlots = slots;
        BufferBuilder builder = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        for (int i = 0; i < slots; i++) {
            // Each slot gets 12 vertices, three quads, at position (slot, corner, 0), which the
            // shader uses as indices.
            for (int corner = 0; corner < 12; corner++) {
                builder.m_5483_(i, corner, 0.0).m_5752_();
            }
        }
        var buffer = builder.m_231175_();
        vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vbo.m_85921_();
        vbo.m_231221_(buffer);
        VertexBuffer.m_85931_();
    }

    /** 密度贴图：RG32F，N×N，线性过滤 */
    private static void createDensityTexture() {
        // Native memory allocated here is kept and reused by every later upload.
        densityUpload = MemoryUtil.memAllocFloat(N * N * 2);
        densityTexture = GL11.glGenTextures();
        int prevTexture = GlStateManager._getInteger(32873);
        GlStateManager._bindTexture(densityTexture);
        GL11.glTexParameteri(3553, 10241, 9729);
        GL11.glTexParameteri(3553, 10240, 9729);
        // 格子按坐标取模存放，故重复寻址
        GL11.glTexParameteri(3553, 10242, 10497);
        GL11.glTexParameteri(3553, 10243, 10497);
        GL11.glTexParameteri(3553, 33085, 0);
        // Storage is allocated without data; its contents come from uploadDensity on each frame.
        GL11.glTexImage2D(3553, 0, 33328, N, N, 0, 33319, 5126, (FloatBuffer) null);
        GlStateManager._bindTexture(prevTexture);
    }

    private AmbientSpores() {}
}
