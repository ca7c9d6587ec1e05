/*
 * Draws soft ground shadows under leaf cover around the player. tick samples part of a square of
 * ground columns on each call, finds the ground height, checks for leaf layers toward the sun, and
 * stores a 0 or 1 target per column in the shared CELLS map, where values then ease toward their
 * targets. render turns each shaded cell into a flat quad. The quad's corners average their
 * neighbours and fade with distance, and it is drawn with multiply blending so it darkens what is
 * already on screen. tick clears the map when canopy light is off, when CanopySunMap is active or
 * when open cover is near zero.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

// 地上的树影：在玩家周围逐格采样，判断太阳方向上是否有叶层遮挡，
// 把结果平滑成 0 到 1 的值，再以乘法混合画成贴地的色片。
final class CanopyShade {

    /**
     * The sampled square has side 37 (2 * 18 + 1). Cells are dropped only past RADIUS + 2, so a
     * small move keeps cells near the edge.
     */
    static final int RADIUS = 18;
    /**
     * 48 samples out of 1369 columns means the whole square is revisited about every 29 ticks.
     */
    private static final int SCAN_PER_TICK = 48;
    /**
     * Each tick a value closes 8% of the gap to its target, so a change from 0 to 1 reaches about
     * 0.57 after 10 ticks.
     */
    private static final float LERP = 0.08F;

    /**
     * One ground column: y is the ground height, target the latest 0 or 1 sample, and value the
     * eased shade that render reads.
     */
    private static final class Cell {
        final int x;
        final int z;
        float y;
        float target;
        float value;

        Cell(int x, int z, float y) {
            this.x = x;
            this.z = z;
            this.y = y;
        }
    }

    /**
     * Keyed by packed block position with y fixed at 0, so there is one cell per column.
     */
    private static final Long2ObjectOpenHashMap<Cell> CELLS = new Long2ObjectOpenHashMap<>();
    /**
     * Scratch array reused by render to receive the shade colour.
     */
    private static final float[] RGB = new float[3];
    /**
     * Index into the square, kept across ticks. It is measured from the player's current position,
     * so it stays valid after the player moves.
     */
    private static int cursor;
    /**
     * Built on first use by renderType().
     */
    private static RenderType renderType;

    static void clear() {
        CELLS.clear();
    }

    static void tick(ClientLevel level, LocalPlayer player) {
        if (!VisualQuality.canopyLight()) {
            clear();
            return;
        }
        if (CanopySunMap.active() || ForestPresence.openCover() <= 0.001F) {
            clear();
            return;
        }

        Vec3 toSun = SunLight.sunDirection(level, 1);
        float daylight = SunLight.daylight(level, toSun, 1);

        int px = Mth.m_14107_(player.m_20185_());
        int pz = Mth.m_14107_(player.m_20189_());
        int py = Mth.m_14107_(player.m_20186_());
        int span = RADIUS * 2 + 1;

        // 丢掉离开范围的格子，其余向目标值渐变。
        var it = CELLS.values().iterator();
        while (it.hasNext()) {
            Cell cell = it.next();
            if (Math.abs(cell.x - px) > RADIUS + 2 || Math.abs(cell.z - pz) > RADIUS + 2) {
                it.remove();
                continue;
            }
            // Easing runs even without daylight, so at night old values still move toward their
            // last targets.
            cell.value += (cell.target - cell.value) * LERP;
        }

        // 没有日光时不再采样。
        if (daylight <= 0) {
            return;
        }

        // 游标按固定步长在方形范围内跳跃，每 tick 只采样一部分格子。
        for (int i = 0; i < SCAN_PER_TICK; i++) {
            // 977 and 1369 share no factor, so 1369 steps visit every index once. From 0 the
            // cursor goes to 977, then 585, which is column offset 30 and row 15, that is x = px +
            // 12 and z = pz - 3.
            cursor = (cursor + 977) % (span * span);
            int x = px - RADIUS + cursor % span;
            int z = pz - RADIUS + cursor / span;
            long key = BlockPos.m_121882_(x, 0, z);

            float y = SunTrace.findGround(level, x, py, z);
            // No ground found: an existing cell fades toward 0 but is kept, and no new cell is
            // made.
            if (Float.isNaN(y)) {
                Cell stale = CELLS.get(key);
                if (stale != null) {
                    stale.target = 0;
                }
                continue;
            }

            int canopy = SunTrace.leafLayersOnSunPath(level, x, y, z, toSun, 3);
            Cell cell = CELLS.get(key);
            if (cell == null) {
                // Cells are created only when shaded, so open ground stores nothing.
                if (canopy == 0) {
                    continue;
                }
                cell = new Cell(x, z, y);
                CELLS.put(key, cell);
            }
            // y is refreshed so the quad follows ground changes, and corner averages only
            // neighbours at the same height.
            cell.y = y;
            // 不按层数调深浅，只是 0 或 1 的开关。
            cell.target = canopy == 0 ? 0 : 1;
        }
    }

    static void render(RenderLevelStageEvent event) {
        if (!VisualQuality.canopyLight()) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (CELLS.isEmpty() || level == null) {
            return;
        }

        float partialTick = event.getPartialTick();
        float daylight = SunLight.daylight(level, SunLight.sunDirection(level, partialTick), partialTick)
                * Math.min(1, DesignData.atmosphere().intensity())
                * ForestPresence.openCover();
        if (daylight <= 0) {
            return;
        }

        Vec3 cam = event.getCamera().m_90583_();
        // 距离淡出的范围跟着雾的终点，限制在 12 到 22 格之间。
        float fadeMax = Math.max(12, Math.min(RenderSystem.getShaderFogEnd(), 22));
        float fadeMin = fadeMax * 0.6F;

        MultiBufferSource.BufferSource buffers = AddLight.buffers();
        VertexConsumer vc = buffers.m_6299_(renderType());

        // shadeR, shadeG and shadeB hold how far each channel is darkened at full shade.
        CanopySunMap.shadeColor(RGB);
        float shadeR = 1 - RGB[0];
        float shadeG = 1 - RGB[1];
        float shadeB = 1 - RGB[2];

        for (Cell cell : CELLS.values()) {
            // A faint cell is still drawn next to a shaded one, so the shadow edge fades across
            // the bordering cell.
            if (cell.value < 0.01F && !anyNeighbourShaded(cell)) {
                continue;
            }
            float x0 = (float) (cell.x - cam.f_82479_);
            float z0 = (float) (cell.z - cam.f_82481_);
            // Raised 0.01 above the ground to stay clear of the block face.
            float y0 = (float) (cell.y + 0.01 - cam.f_82480_);

            // Distance is measured to the cell centre horizontally.
            double dx = x0 + 0.5;
            double dz = z0 + 0.5;
            float dist = (float) Math.sqrt(dx * dx + y0 * y0 + dz * dz);
            float fade = 1 - SunLight.smooth(Mth.m_14036_((dist - fadeMin) / (fadeMax * 0.4F), 0, 1));
            float strength = daylight * fade;

            // 四角各取周围格子的平均，使相邻格之间平滑过渡。
            float c00 = strength * corner(cell, -1, -1);
            float c01 = strength * corner(cell, -1, 0);
            float c11 = strength * corner(cell, 0, 0);
            float c10 = strength * corner(cell, 0, -1);
            // Skips the quad when even full shade would darken red by no more than 0.003.
            if (strength * shadeR <= 0.003F) {
                continue;
            }

            vertex(vc, x0, y0, z0, c00, shadeR, shadeG, shadeB);
            vertex(vc, x0, y0, z0 + 1, c01, shadeR, shadeG, shadeB);
            vertex(vc, x0 + 1, y0, z0 + 1, c11, shadeR, shadeG, shadeB);
            vertex(vc, x0 + 1, y0, z0, c10, shadeR, shadeG, shadeB);
        }

        // Draws the collected quads for this render type in one batch.
        buffers.m_109912_(renderType());
    }

    /**
     * Colour is 1 - shade * (1 - shadeColour). Shade 0 gives white and leaves the screen
     * unchanged, shade 1 gives the shade colour, and shade 0.5 with a shade red of 0.6 gives 0.8.
     */
    private static void vertex(VertexConsumer vc, float x, float y, float z, float shade, float shadeR, float shadeG, float shadeB) {
        // 乘法混合 (DST_COLOR, ZERO)：顶点颜色直接乘到已有画面上。
        vc.m_5483_(x, y, z).m_85950_(
                Mth.m_14036_(1 - shade * shadeR, 0, 1),
                Mth.m_14036_(1 - shade * shadeG, 0, 1),
                Mth.m_14036_(1 - shade * shadeB, 0, 1),
                1).m_5752_();
    }

    // 取角上 2x2 格的平均：缺格按 0 计，不同高的格子不参与。
    private static float corner(Cell cell, int ox, int oz) {
        // Offsets of -1 or 0 make the 2x2 block include the cell itself, so calls from render
        // always have n of at least 1. A value-1 cell with three missing neighbours gives 0.25.
        float sum = 0;
        int n = 0;
        for (int dx = 0; dx < 2; dx++) {
            for (int dz = 0; dz < 2; dz++) {
                Cell neighbour = CELLS.get(BlockPos.m_121882_(cell.x + ox + dx, 0, cell.z + oz + dz));
                if (neighbour == null) {
                    n++;
                } else if (neighbour.y == cell.y) {
                    sum += neighbour.value;
                    n++;
                }
            }
        }
        return n == 0 ? cell.value : sum / n;
    }

    private static boolean anyNeighbourShaded(Cell cell) {
        // Checks the 3x3 block, the cell itself included.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Cell neighbour = CELLS.get(BlockPos.m_121882_(cell.x + dx, 0, cell.z + dz));
                if (neighbour != null && neighbour.value >= 0.01F) {
                    return true;
                }
            }
        }
        return false;
    }

    private static RenderType renderType() {
        // Created once and cached as quads of position and colour, with no culling and a
        // view-offset layer.
        if (renderType == null) {
            // Setup enables DST_COLOR, ZERO blending; clear restores the default blend.
            RenderStateShard.TransparencyStateShard multiply = new RenderStateShard.TransparencyStateShard(
                    "overgrown_vegetation_multiply",
                    () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFunc(GlStateManager.SourceFactor.DST_COLOR, GlStateManager.DestFactor.ZERO);
                    },
                    () -> {
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    });

            renderType = RenderType.m_173215_(
                    "overgrown_vegetation_canopy_shade",
                    DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS,
                    65536,
                    false,
                    false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(PortRender.Shards.POSITION_COLOR_SHADER)
                            .m_110685_(multiply)
                            .m_110661_(PortRender.Shards.NO_CULL)
                            .m_110669_(PortRender.Shards.VIEW_OFFSET_Z_LAYERING)
                            .m_110687_(PortRender.Shards.COLOR_WRITE)
                            .m_110691_(false));
        }
        return renderType;
    }

    /**
     * Static helpers only; no instances.
     */
    private CanopyShade() {
    }
}
