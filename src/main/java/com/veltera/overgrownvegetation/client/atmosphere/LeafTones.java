package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.SodiumTerrain;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.lang.ref.WeakReference;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Encodes per-block leaf tones into the block tint colour: red carries the tip
 * type, blue the body tone plus an offset for non-overgrown leaves.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LeafTones {
    /** Crown cell size in blocks, horizontally. */
    static final float CELL_XZ = 6f;
    /** Crown cell size in blocks, vertically. */
    static final float CELL_Y = 9f;
    /** Relative weights of the three body tones. */
    private static final int[] TONE_WEIGHTS = {40, 35, 25};
    /** Chance that a block's tone is nudged away from its crown's tone. */
    static final float TONE_JITTER = 0.12f;
    /** Share of crowns whose blocks can grow tips. */
    static final float FLUSH_CROWNS = 0.08f;
    /** Tip chance for blocks open above, and for blocks open only at a side. */
    static final float TOP_TIPS = 0.70f, SIDE_TIPS = 0.35f;
    static final float STRAY_TIPS = 0.02f; // open-topped blocks outside tipped crowns

    @SubscribeEvent
    public static void registerColors(RegisterColorHandlersEvent.Block event) {
        event.register(LeafTones::color,
                ModBlocks.OVERGROWN_LEAVES.get(),
                ModBlocks.GIANT_CANOPY_LEAVES.get(),
                ModBlocks.OVERGROWN_LEAVES_TUFT.get(),
                ModBlocks.SIGILLARIA_LEAVES.get(),
                ModBlocks.SIGILLARIA_LEAVES_FRINGE.get(),
                ModBlocks.TREE_FERN_LEAVES.get(),
                ModBlocks.TREE_FERN_FROND.get(),
                ModBlocks.SPORE_KELP_FROND.get());
    }

    /** Last computed colour per thread, reused for repeated queries of the same block in a chunk region. */
    private static final class Memo {
        WeakReference<BlockAndTintGetter> region = new WeakReference<>(null);
        long pos;
        int color;
    }

    private static final ThreadLocal<Memo> MEMO = ThreadLocal.withInitial(Memo::new);

    /** Tint handler; white when there is no world context or the terrain renderer is unsupported. */
    public static int color(BlockState state, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos,
                            int tintIndex) {
        if (level == null || pos == null || SodiumTerrain.unsupported()) return 0xFFFFFFFF;
        // Only chunk-region queries are memoised; other getters are recomputed every time.
        if (!(level instanceof RenderChunkRegion)) return code(state, level, pos);
        var memo = MEMO.get();
        long packed = pos.m_121878_();
        // Region identity plus packed position decide a hit. The weak reference keeps a finished
        // region from being held alive by the memo.
        if (memo.region.get() == level && memo.pos == packed) return memo.color;
        int computed = code(state, level, pos);
        // A new WeakReference is allocated only when the region changes.
        if (memo.region.get() != level) memo.region = new WeakReference<>(level);
        memo.pos = packed;
        memo.color = computed;
        return computed;
    }

    static int code(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        boolean forest = !state.m_204336_(ModTags.OVERGROWN_LEAVES);
        boolean kelp = state.m_60713_(ModBlocks.SPORE_KELP_FROND.get());
        long cell = nearestCrown(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        long h = pos.m_121878_();
        int type = 0;
        boolean ceiling = open(level.m_8055_(pos.m_7494_()));
        if (!kelp) {
            // The crown hash (salt 1) decides for a whole crown at once. Per-block rolls use salts
            // 2, 3, 4 and 7, so each roll is independent.
            if (hash01(cell, 1) < FLUSH_CROWNS) {
                // Tips only on blocks open above, or open at a side.
                float gate = ceiling ? TOP_TIPS : SIDE_TIPS;
                // ceiling is tested first, so blocks open above never look at their neighbours.
                if (hash01(h, 2) < gate && (ceiling || openSide(level, pos))) {
                    float roll = hash01(h, 3);
                    // 40 % of tipped blocks get type 1, 35 % type 2 and 25 % type 3.
                    type = roll < 0.40f ? 1 : roll < 0.75f ? 2 : 3;
                }
            } else if (ceiling && hash01(h, 4) < STRAY_TIPS) {
                type = 1;
            }
        }
        // Tipped blocks keep tone 0; others take their crown's tone, sometimes nudged.
        int body;
        if (type > 0) {
            body = 0;
        } else {
            body = tone(hash01(cell, 6));
            if (hash01(h, 7) < TONE_JITTER) body = nudge(body);
        }
        // Red is 255, 204, 153 or 102 for tip type 0 to 3. Blue is 255, 204 or 153 for body tone 0
        // to 2; non-overgrown leaves add 3, giving 102, 51 or 0. Green is always 255.
        return (Math.round(255f * (1f - 0.20f * type)) << 16)
                | 0xFF00
                | Math.round(255f * (1f - 0.20f * (body + (forest ? 3 : 0))));
    }

    private static int tone(float r) {
        int sum = 0;
        for (int w : TONE_WEIGHTS) sum += w;
        // Weights sum to 100. For example, r = 0.5 gives v = 50, which passes weight 40, leaves
        // 10, and returns tone 1.
        float v = r * sum;
        for (int i = 0; i < TONE_WEIGHTS.length; i++) {
            if (v < TONE_WEIGHTS[i]) return i;
            v -= TONE_WEIGHTS[i];
        }
        // Fallback for when rounding makes v land exactly on the total.
        return TONE_WEIGHTS.length - 1;
    }

    private static int nudge(int body) {
        // Tone 1 becomes 0, and tones 0 and 2 become 1, so a nudge always changes the tone.
        return body == 1 ? 0 : 1;
    }

    /** Air, or a block that is neither leaves nor occluding. */
    private static boolean open(BlockState state) {
        if (state.m_60795_()) return true;
        return !(state.m_60734_() instanceof OvergrownLeavesBlock)
                && !state.m_204336_(BlockTags.f_13035_)
                && !state.m_60815_();
    }

    private static boolean openSide(BlockAndTintGetter level, BlockPos pos) {
        for (var dir : Direction.Plane.HORIZONTAL) {
            if (open(level.m_8055_(pos.m_121945_(dir)))) return true;
        }
        return false;
    }

    // ── the cell grid: 3-D Worley, nearest crown wins ────────────────

    /** Key of the nearest crown feature point among the 27 surrounding cells,
     *  so neighbouring blocks resolve to the same crown. */
    static long nearestCrown(int x, int y, int z) {
        // The +0.5 samples the block centre. For example, x = -1 gives fx ≈ -0.083, which falls in
        // cell -1 rather than cell 0.
        float fx = (x + 0.5f) / CELL_XZ, fy = (y + 0.5f) / CELL_Y, fz = (z + 0.5f) / CELL_XZ;
        int bx = Mth.m_14143_(fx), by = Mth.m_14143_(fy), bz = Mth.m_14143_(fz);
        float best = Float.MAX_VALUE;
        long packed = 0;
        // Each feature point lies inside its own cell because hash01 is below 1. That means the
        // nearest one is always within the 3×3×3 block of cells around the sample. Distances are
        // measured in cell units, so crowns are 6 blocks wide and 9 blocks tall.
        for (int cx = -1; cx <= 1; cx++) for (int cy = -1; cy <= 1; cy++) for (int cz = -1; cz <= 1; cz++) {
            int nx = bx + cx, ny = by + cy, nz = bz + cz;
            long pack = nx * -7046029254386353131L ^ ny * -4417276706812531889L ^ nz * 1609587929392839161L;
            // Salts 21-23 place the cell's feature point.
            float lx = nx + hash01(pack, 21) - fx, ly = ny + hash01(pack, 22) - fy, lz = nz + hash01(pack, 23) - fz;
            float d = lx * lx + ly * ly + lz * lz;
            // Strict < keeps the first cell in loop order on a tie, so the result is
            // deterministic.
            if (d < best) {
                best = d;
                packed = pack;
            }
        }
        return packed;
    }

    /** A SplitMix64-finalized hash of key and salt, as a uniform float in [0,1) with 24 bits. */
    static float hash01(long key, int salt) {
        // The salt is scaled by a large odd constant, so each salt gives a separate stream for the
        // same key.
        long x = key + salt * 7146057691288625177L;
        x = (x ^ x >>> 30) * -4658895280553007687L;
        x = (x ^ x >>> 27) * -7723592293110705685L;
        // Keeps the top 24 bits, divided by 2^24, so every result is exact in a float and below 1.
        return ((x ^ x >>> 31) >>> 40) / 16_777_216.0f;
    }

    static void upload(boolean fringeLive) {
        boolean lit = fringeLive && VisualQuality.canopyLight();
        ShaderInstance shader = GameRenderer.m_172643_();
        if (shader == null) return;
        AtmosphereTable.LeavesParams leaves = DesignData.atmosphere().leaves();
        // Tones are switched off together with color(), which returns white in the same case.
        boolean on = lit && !SodiumTerrain.unsupported();
        shader.m_173356_("OvLeafTone").m_5805_(
                on ? leaves.toneStrength() : 0f,
                on ? leaves.youngStrength() : 0f,
                0f, 0f);
    }

    private LeafTones() {}
}
