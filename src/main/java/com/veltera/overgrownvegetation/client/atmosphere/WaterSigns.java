package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereLife;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.joml.Vector3f;

/**
 * The life on water's surface around the player: rings from rain, drops and
 * feeding, and bubbles that rise and burst at the surface only where the bottom
 * is mud.
 */
final class WaterSigns {

    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private static final List<Bubble> BUBBLES = new ArrayList<>();
    /**
     * Fractional spawns carry over between ticks. Rates are per minute, divided by 1200 ticks.
     */
    private static float ringCarry;
    private static float bubbleCarry;
    private static float rainCarry;
    /** Extra ticks added to a falling drop's landing time. */
    private static final int HANG_TICKS = 40;

    private WaterSigns() {
    }

    /** One rising bubble; when it reaches the surface it leaves a {@link Ripples} ring. */
    private record Bubble(double x, double y, double z, double bottom, long born) {

        // Ticks to rise from the bottom to the surface, at least 10.
        double riseTicks() {
            // 18 ticks per block of rise, so 3 blocks take 54 ticks; a bubble at its bottom still
            // takes 10.
            return Math.max(10, (y - bottom) * 18);
        }
    }

    static void clear() {
        BUBBLES.clear();
        Ripples.clear();
        ringCarry = 0;
        bubbleCarry = 0;
        rainCarry = 0;
    }

    static String describe() {
        return "波紋 " + Ripples.count() + " 泡 " + BUBBLES.size();
    }

    static void tick(ClientLevel level, LocalPlayer player) {
        if (!VisualQuality.waterLife()) {
            clear();
            return;
        }
        AtmosphereLife.RipplesParams p = DesignData.atmosphere().ripples();
        long now = level.m_46467_();

        Ripples.tick(level);

        // Runs even when spawning is off, so bubbles already rising finish. Each leaves a
        // half-strength ring at the surface and is removed.
        BUBBLES.removeIf(bubble -> {
            if (now - bubble.born < bubble.riseTicks()) {
                return false;
            }
            Ripples.drop(level, bubble.x, bubble.y, bubble.z, now, 0.5F);
            return true;
        });

        // Nothing new spawns without atmosphere or while mostly underground.
        if (!VisualQuality.atmosphere() || ForestPresence.underground() > 0.5F) {
            return;
        }

        // At 60 rings per minute each tick adds 0.05, so one ring is spawned every 20 ticks.
        ringCarry += p.ringsPerMinute() / 1200.0F;
        bubbleCarry += p.bubblesPerMinute() / 1200.0F;
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        while (ringCarry >= 1) {
            ringCarry -= 1;
            spawn(level, player, p, scratch, false, now);
        }
        while (bubbleCarry >= 1) {
            bubbleCarry -= 1;
            spawn(level, player, p, scratch, true, now);
        }

        // With shader water there are no rain rings.
        float rain = WaterGlint.shaderWater() ? 0 : level.m_46722_(1);
        // Rain of 0.05 or less drops the carry to 0, so no stale fraction fires when rain returns.
        rainCarry = rain > 0.05F ? rainCarry + p.rainRingsPerSecond() * rain / 20.0F : 0;
        while (rainCarry >= 1) {
            rainCarry -= 1;
            rainRing(level, player, p, scratch);
        }
    }

    private static void rainRing(ClientLevel level, LocalPlayer player,
            AtmosphereLife.RipplesParams p, BlockPos.MutableBlockPos scratch) {
        if (Ripples.full()) {
            return;
        }
        // Three tries at most; the first column that qualifies gets the ring.
        for (int attempt = 0; attempt < 3; attempt++) {
            double x = player.m_20185_() + (RANDOM.m_188500_() * 2 - 1) * p.rainRadius();
            double z = player.m_20189_() + (RANDOM.m_188500_() * 2 - 1) * p.rainRadius();
            // Open sky and an open surface — a shaded pond is correctly silent.
            int fx = Mth.m_14107_(x);
            int fz = Mth.m_14107_(z);
            // The search starts 8 blocks above the player's feet and walks down 24 blocks.
            int surfaceY = waterSurface(level, fx, Mth.m_14107_(player.m_20186_()) + 8, fz, 24, scratch);
            if (surfaceY == Integer.MIN_VALUE
                    || !level.m_46758_(scratch.m_122178_(fx, surfaceY + 1, fz))) {
                continue;
            }
            FluidState fluid = level.m_6425_(scratch.m_122178_(fx, surfaceY, fz));
            Ripples.rainOnWater(level, x,
                    surfaceY + fluid.m_76155_(level, scratch) + 0.01D, z,
                    RANDOM.m_188501_(), RANDOM.m_188501_());
            return;
        }
    }

    /**
     * A drop released at {@code surfaceY} above (x, z): find the water below and file
     * its ring for the tick the falling drop lands.
     */
    static void dropLanding(ClientLevel level, double x, int surfaceY, double z) {
        if (Ripples.full() || !VisualQuality.waterLife()) {
            return;
        }
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos(
                Mth.m_14107_(x), surfaceY, Mth.m_14107_(z));
        // Falls through blocks with an empty collision shape for up to 32 blocks. The first block
        // with a shape ends the search without a ring.
        for (int y = surfaceY; y > surfaceY - 32; y--) {
            scratch.m_142448_(y);
            FluidState fluid = level.m_6425_(scratch);
            if (!fluid.m_205070_(FluidTags.f_13131_)) {
                if (!level.m_8055_(scratch).m_60812_(level, scratch).m_83281_()) {
                    return;
                }
                continue;
            }
            // Water with fluid above it is not a surface, so no ring is filed.
            if (!level.m_6425_(scratch.m_7494_()).m_76178_()) {
                return;
            }
            double landAt = y + fluid.m_76155_(level, scratch);
            // The drop starts 0.95 above the block at surfaceY.
            double drop = surfaceY + 0.95D - landAt;
            // Count the ticks the drop needs to fall that far.
            int ticks = 0;
            double v = 0;
            // Each tick adds 0.06 of gravity, then 2% drag: v = 0.0588 and d = 0.0588 after tick
            // 1, v ≈ 0.1164 and d ≈ 0.1752 after tick 2. Capped at 200 ticks.
            for (double d = 0; d < drop && ticks < 200; ticks++) {
                v = (v + 0.06) * 0.98;
                d += v;
            }
            // Filed for the future: landing ticks plus HANG_TICKS after now.
            Ripples.drop(level, x, landAt + 0.01D, z, level.m_46467_() + HANG_TICKS + ticks,
                    0.85F + RANDOM.m_188501_() * 0.3F);
            return;
        }
    }

    private static void spawn(ClientLevel level, LocalPlayer player,
            AtmosphereLife.RipplesParams p, BlockPos.MutableBlockPos scratch, boolean bubble, long now) {
        // Up to 12 random columns; a column that fails any check just moves on to the next.
        for (int attempt = 0; attempt < 12; attempt++) {
            int x = Mth.m_14107_(player.m_20185_() + (RANDOM.m_188500_() * 2 - 1) * p.radius());
            int z = Mth.m_14107_(player.m_20189_() + (RANDOM.m_188500_() * 2 - 1) * p.radius());
            int surfaceY = waterSurface(level, x, Mth.m_14107_(player.m_20186_()) + 8, z, 24, scratch);
            if (surfaceY == Integer.MIN_VALUE) {
                continue;
            }
            // Only overgrown-like water gets these.
            if (!ModBiomes.isOvergrownLike(level.m_204166_(scratch.m_122178_(x, surfaceY, z)))) {
                continue;
            }
            FluidState fluid = level.m_6425_(scratch);
            // Keeps the centre within 0.15 to 0.85 of the block, away from its edges.
            double cx = x + 0.15D + RANDOM.m_188500_() * 0.7D;
            double cz = z + 0.15D + RANDOM.m_188500_() * 0.7D;
            double surfaceHeight = surfaceY + fluid.m_76155_(level, scratch) + 0.01D;
            if (!bubble) {
                Ripples.drop(level, cx, surfaceHeight, cz, now, 1.0F + RANDOM.m_188501_() * 0.3F);
                return;
            }
            int bottom = surfaceY;
            // Counts down through the water column, at most 12 blocks.
            while (bottom > surfaceY - 12
                    && level.m_6425_(scratch.m_122178_(x, bottom - 1, z)).m_205070_(FluidTags.f_13131_)) {
                bottom--;
            }
            // The block under the lowest water decides: only mud-like bottoms release bubbles.
            if (!isMuddy(level.m_8055_(scratch.m_122178_(x, bottom - 1, z)))) {
                continue;
            }
            // One to three bubbles, each born 4 to 13 ticks after the one before. Bubble y is the
            // surface height and bottom is the block y.
            int count = 1 + RANDOM.m_188503_(3);
            for (int i = 0; i < count; i++) {
                BUBBLES.add(new Bubble(cx + RANDOM.m_188583_() * 0.12D, surfaceHeight, cz + RANDOM.m_188583_() * 0.12D,
                        bottom, now + i * (4 + RANDOM.m_188503_(10))));
            }
            return;
        }
    }

    private static boolean isMuddy(BlockState state) {
        return state.m_204336_(BlockTags.f_144274_) || state.m_60713_(Blocks.f_50129_)
                || state.m_60713_(Blocks.f_220864_) || state.m_60713_(Blocks.f_220834_);
    }

    /** The y of the first water block walking down from startY with nothing above it; MIN_VALUE otherwise. */
    static int waterSurface(ClientLevel level, int x, int startY, int z, int depth,
            BlockPos.MutableBlockPos scratch) {
        // An unloaded column has no surface.
        if (!level.m_46805_(scratch.m_122178_(x, startY, z))) {
            return Integer.MIN_VALUE;
        }
        for (int y = startY; y > startY - depth; y--) {
            FluidState fluid = level.m_6425_(scratch.m_122178_(x, y, z));
            if (fluid.m_205070_(FluidTags.f_13131_)) {
                BlockState above = level.m_8055_(scratch.m_122178_(x, y + 1, z));
                // The first water block decides: with fluid or a non-air block above, the column
                // has no surface, and the walk does not go on.
                return level.m_6425_(scratch.m_122178_(x, y + 1, z)).m_76178_() && above.m_60795_()
                        ? y : Integer.MIN_VALUE;
            }
            // Leaves and logs don't stop the walk; other solid blocks do.
            BlockState block = level.m_8055_(scratch);
            if (!block.m_60795_() && block.m_280555_()
                    && !block.m_204336_(BlockTags.f_13035_)
                    && !block.m_204336_(ModTags.OVERGROWN_LEAVES)
                    && !block.m_204336_(BlockTags.f_13106_)) {
                return Integer.MIN_VALUE;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The y just above the first solid block below {@code surfaceY}, skipping leaves and
     * logs; MIN_VALUE if none is found or the block above it is solid too.
     */
    static int floorBelow(ClientLevel level, int x, int surfaceY, int z, int depth,
            BlockPos.MutableBlockPos scratch) {
        if (!level.m_46805_(scratch.m_122178_(x, surfaceY, z))) {
            return Integer.MIN_VALUE;
        }
        for (int y = surfaceY; y > surfaceY - depth; y--) {
            BlockState block = level.m_8055_(scratch.m_122178_(x, y, z));
            if (block.m_280555_() && !block.m_204336_(BlockTags.f_13035_)
                    && !block.m_204336_(ModTags.OVERGROWN_LEAVES)
                    && !block.m_204336_(BlockTags.f_13106_)) {
                // A solid block with another solid block on it gives no floor.
                return level.m_8055_(scratch.m_122178_(x, y + 1, z)).m_280555_() ? Integer.MIN_VALUE : y + 1;
            }
        }
        return Integer.MIN_VALUE;
    }

    /** Draws the rising bubbles, then the {@link Ripples} rings. */
    static void render(ClientLevel level, float pt, Vector3f up, Vector3f right) {
        if (!VisualQuality.waterLife()) {
            return;
        }
        double now = level.m_46467_() + pt;
        float alpha = DesignData.atmosphere().dropRipple().alpha();

        for (Bubble bubble : BUBBLES) {
            double age = now - bubble.born;
            // A negative age belongs to a staggered bubble not yet born.
            if (age < 0 || age >= bubble.riseTicks()) {
                continue;
            }
            double rise = age / bubble.riseTicks();
            // A small slow swing so a column reads as water's, not balloons'.
            double sway = Math.sin(age * 0.6 + bubble.x * 7) * 0.03D;
            // Rises from 0.1 above the bottom to 0.05 below the surface.
            LifeSprites.blob(bubble.x + sway, Mth.m_14139_(rise, bubble.bottom + 0.1D, bubble.y - 0.05D), bubble.z,
                    0.035F, 1.0F, up, right, 0.85F, 0.92F, 0.9F, Math.min(1.0F, alpha * 1.4F));
        }

        Ripples.render(level, pt);
    }
}
