/*
 * Spawns ambient underwater particles around the camera each client tick: small swarms over water
 * plants, sinking leaves under a leaf-covered water surface, occasional spore fluff, and mud
 * clouds kicked up by moving creatures. tick is the single entry point and decides which effects
 * run: mud runs whenever underwater visuals are enabled, and the other effects run only while the
 * camera fog is water. Swarm slots live in two parallel static arrays that persist between ticks,
 * and clear empties them whenever the effects are switched off. Every effect draws from one shared
 * RandomSource.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.client.UnderwaterMoteParticle;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModParticles;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 水中で水草の上にミジンコの群れを出し、頭上の水面に葉が茂っていれば沈む葉を出し、
 * ときどき胞子の綿毛を出す。
 *
 * 水中を動く生き物の足元が柔らかい底なら、泥の雲を巻き上げる。
 */
final class UnderwaterCritters {

    static final int SWARMS_MURKY = 2;
    static final int SWARMS_CLEAR = 1;
    static final int SWARM_SIZE = 10;
    /** 群れを置く水草を探す水平半径 */
    static final int SEARCH = 8;
    static final int SWARM_TICKS = 600; // 30秒
    static final float LEAF_TRIES_MURKY = 0.6F;
    static final float LEAF_TRIES_CLEAR = 0.3F;
    static final float FLUFF_MURKY = 0.12F;
    static final float FLUFF_CLEAR = 0.02F;
    static final double MUD_RANGE = 24.0;

    /**
     * One generator shared by all effects in this class, so each random draw advances the same
     * sequence.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /** 同時に出せる群れの数 */
    private static final int MAX_SWARMS = 4;
    /**
     * A slot is free when its entry is null; SWARM_UNTIL holds the game tick at which the swarm in
     * the same index expires.
     */
    private static final net.minecraft.core.BlockPos[] SWARM_AT = new net.minecraft.core.BlockPos[MAX_SWARMS];
    private static final long[] SWARM_UNTIL = new long[MAX_SWARMS];

    /** これまでに出した数。describe() が読む */
    private static int spawnedSwarms, spawnedLeaves, spawnedFluff;

    /**
     * The live swarm count is recomputed from non-null slots, while the spawned counters are
     * cumulative and are not reset by clear.
     */
    static String describe() {
        int swarms = 0;
        for (var at : SWARM_AT) swarms += at != null ? 1 : 0;
        return String.format("水中 群れ %d(出した %d)葉 %d 綿 %d 流れ %.4f %.4f",
                swarms, spawnedSwarms, spawnedLeaves, spawnedFluff,
                WaterCurrent.x(), WaterCurrent.z());
    }

    /**
     * Only positions are nulled; stale SWARM_UNTIL values are harmless because a slot's time is
     * rewritten whenever the slot is reused.
     */
    static void clear() {
        Arrays.fill(SWARM_AT, null);
    }

    /**
     * Order matters: mud is called before the fog check so that it still runs with the camera
     * above water, while swarms, leaves and fluff need the camera inside water fog.
     */
    static void tick(ClientLevel level) {
        if (!VisualQuality.underwater()) { clear(); return; }
        var mc = Minecraft.m_91087_();
        var cam = mc.f_91063_.m_109153_().m_90583_();
        mud(level, cam); // 泥の雲はカメラが水上にあっても出す
        if (mc.f_91063_.m_109153_().m_167685_() != FogType.WATER) { clear(); return; }
        // Murkiness is judged from the biome at the camera block and picks both the swarm target
        // (2 or 1) and the per-tick chances for leaves and fluff.
        boolean murky = UnderwaterMoteParticle.overgrownWater(level.m_204166_(BlockPos.m_274446_(cam)));
        var pos = new BlockPos.MutableBlockPos();
        swarms(level, cam, murky ? SWARMS_MURKY : SWARMS_CLEAR, pos);
        if (RANDOM.m_188501_() < (murky ? LEAF_TRIES_MURKY : LEAF_TRIES_CLEAR)) leaf(level, cam, pos);
        if (RANDOM.m_188501_() < (murky ? FLUFF_MURKY : FLUFF_CLEAR)) {
            // Fluff lands at a random point in a 20×10×20 box centred on the camera and is spawned
            // only if that point is water.
            double fx = cam.f_82479_ + (RANDOM.m_188500_() * 2 - 1) * 10;
            double fy = cam.f_82480_ + (RANDOM.m_188500_() * 2 - 1) * 5;
            double fz = cam.f_82481_ + (RANDOM.m_188500_() * 2 - 1) * 10;
            if (level.m_6425_(pos.m_122169_(fx, fy, fz)).m_205070_(FluidTags.f_13131_)) {
                level.m_7106_(ModParticles.SPORE_FLUFF.get(), fx, fy, fz, 2, 0, 0);
                spawnedFluff++;
            }
        }
    }

    /** 近くの水草の上に群れを出す。カメラのすぐそばには出さない */
    private static void swarms(ClientLevel level, Vec3 cam, int target, BlockPos.MutableBlockPos pos) {
        // The first loop expires slots before counting, so a swarm is freed once its end tick has
        // passed or its position fails the squared-distance test against 400 relative to the
        // camera.
        long now = level.m_46467_();
        int alive = 0;
        for (int i = 0; i < MAX_SWARMS; i++) {
            var at = SWARM_AT[i];
            if (at == null) continue;
            if (now > SWARM_UNTIL[i] || at.m_203193_(cam) > 400) {
                SWARM_AT[i] = null;
                continue;
            }
            alive++;
        }
        // At most one swarm is added per tick, even when alive is several below target.
        if (alive >= target) return;
        for (int tries = 0; tries < 6; tries++) {
            // RANDOM.nextInt(17) - 8 gives an offset from -8 to 8, matching SEARCH; the vertical
            // offset runs from -4 to 4, and each try that misses a plant is simply discarded.
            int x = Mth.m_14107_(cam.f_82479_) + RANDOM.m_188503_(17) - 8;
            int y = Mth.m_14107_(cam.f_82480_) + RANDOM.m_188503_(9) - 4;
            int z = Mth.m_14107_(cam.f_82481_) + RANDOM.m_188503_(17) - 8;
            var state = level.m_8055_(pos.m_122178_(x, y, z));
            if (!waterPlant(state)) continue;
            if (Math.abs(x + 0.5 - cam.f_82479_) < 2.5 && Math.abs(z + 0.5 - cam.f_82481_) < 2.5) continue; // カメラのすぐそばには出さない
            for (int i = 0; i < MAX_SWARMS; i++) {
                if (SWARM_AT[i] != null) continue;
                SWARM_AT[i] = new net.minecraft.core.BlockPos(x, y, z);
                SWARM_UNTIL[i] = now + SWARM_TICKS;
                spawnedSwarms++;
                // 水草の上にひと固まりで出す。以後の運動はパーティクル側
                double cx = x + 0.5, cy = y + 1 + RANDOM.m_188500_() * 0.6, cz = z + 0.5;
                for (int k = 0; k < SWARM_SIZE; k++) {
                    level.m_7106_(ModParticles.WATER_FLEA.get(),
                            cx + RANDOM.m_188500_() - 0.5, cy, cz + RANDOM.m_188500_() - 0.5, cx, cy, cz);
                }
                return;
            }
            return; // 空きスロットなし
        }
    }

    private static boolean waterPlant(BlockState state) {
        return state.m_60713_(Blocks.f_50037_) || state.m_60713_(Blocks.f_50038_)
                || state.m_60713_(Blocks.f_50575_) || state.m_60713_(Blocks.f_50576_)
                || state.m_60713_(ModBlocks.CHARA.get())
                || state.m_60713_(ModBlocks.SPORE_KELP_STALK.get())
                || state.m_60713_(ModBlocks.SPORE_KELP_FROND.get());
    }

    /** 頭上の水面の上に葉が茂っていれば、水面のすぐ下に沈む葉を出す */
    private static void leaf(ClientLevel level, Vec3 cam, BlockPos.MutableBlockPos pos) {
        // The column is picked within ±10 blocks of the camera horizontally, and the camera-height
        // block of that column must itself be water.
        int x = Mth.m_14107_(cam.f_82479_) + RANDOM.m_188503_(21) - 10;
        int z = Mth.m_14107_(cam.f_82481_) + RANDOM.m_188503_(21) - 10;
        // カメラの高さから最大24ブロック上まで水面を探す
        int by = Mth.m_14107_(cam.f_82480_);
        if (!level.m_6425_(pos.m_122178_(x, by, z)).m_205070_(FluidTags.f_13131_)) return;
        int top = Integer.MIN_VALUE;
        // Finds the last water block above: with the camera at y 60 and water at 61 and 62 but not
        // 63, i is 3 and top becomes 62; if all 24 blocks are water, top stays unset and nothing
        // spawns.
        for (int i = 1; i <= 24; i++) {
            if (!level.m_6425_(pos.m_122178_(x, by + i, z)).m_205070_(FluidTags.f_13131_)) { top = by + i - 1; break; }
        }
        if (top == Integer.MIN_VALUE) return;
        boolean canopy = false;
        // Only the ten blocks above the surface are checked, and the loop stops at the first leaf
        // block, whether it is in the vanilla leaves tag or the mod's overgrown leaves tag.
        for (int y = top + 1; y <= top + 10 && !canopy; y++) {
            var above = level.m_8055_(pos.m_122178_(x, y, z));
            canopy = above.m_204336_(BlockTags.f_13035_) || above.m_204336_(ModTags.OVERGROWN_LEAVES);
        }
        if (!canopy) return; // 頭上の水面に木がない=開けた水面
        boolean spruce = RANDOM.m_188501_() < 0.4F;
        spawnedLeaves++;
        // Spawn height ranges from top - 0.9 to top + 0.6; a first argument of 1 marks the 40
        // percent spruce variant.
        level.m_7106_(ModParticles.SINKING_LEAF.get(),
                x + RANDOM.m_188500_(), top + 0.6 - RANDOM.m_188500_() * 1.5, z + RANDOM.m_188500_(),
                spruce ? 1 : 0, 0, 0);
    }

    private static void mud(ClientLevel level, Vec3 cam) {
        var box = new AABB(cam.f_82479_ - MUD_RANGE, cam.f_82480_ - MUD_RANGE, cam.f_82481_ - MUD_RANGE,
                cam.f_82479_ + MUD_RANGE, cam.f_82480_ + MUD_RANGE, cam.f_82481_ + MUD_RANGE);
        var pos = new BlockPos.MutableBlockPos();
        // Scans living entities inside a cube extending 24 blocks from the camera on each axis
        // that the Entity::m_20069_ predicate accepts.
        for (var livingEntity : level.m_6443_(LivingEntity.class, box, Entity::m_20069_)) {
            // Speed is the horizontal distance moved since the previous tick plus half of any
            // downward drop; below 0.02 blocks per tick the entity counts as standing still.
            double speed = Math.hypot(livingEntity.m_20185_() - livingEntity.f_19854_,
                    livingEntity.m_20189_() - livingEntity.f_19856_)
                    + Math.max(0, livingEntity.f_19855_ - livingEntity.m_20186_()) * 0.5;
            if (speed < 1 / 50.0) continue;
            int bx = Mth.m_14107_(livingEntity.m_20185_());
            int bz = Mth.m_14107_(livingEntity.m_20189_());
            // Subtracting 0.05 makes floor select the block just under the feet even when the feet
            // rest exactly on its top face.
            int by = Mth.m_14107_(livingEntity.m_20186_() - 0.05);
            var underFoot = level.m_8055_(pos.m_122178_(bx, by, bz));
            // 足が底ブロックのすぐ上にあるときだけ数える
            if (livingEntity.m_20186_() - (by + 1) > 0.6 || !softBottom(underFoot)) continue;
            if (!level.m_6425_(pos.m_122178_(bx, by + 1, bz)).m_205070_(FluidTags.f_13131_)) continue;
            // The chance grows with speed and is capped: at 0.1 blocks per tick it is 0.5, and
            // from 0.18 upward it is 0.9.
            if (RANDOM.m_188501_() >= Math.min(0.9, speed * 5.0)) continue;
            // 足元の底ブロックの上面から出す
            double radius = livingEntity.m_20205_() * 0.5;
            // Clouds spread across the entity's width and drift slowly, rising 0.01 to 0.02 per
            // tick.
            level.m_7106_(ModParticles.MUD_CLOUD.get(),
                    livingEntity.m_20185_() + (RANDOM.m_188500_() * 2 - 1) * radius, by + 1.05,
                    livingEntity.m_20189_() + (RANDOM.m_188500_() * 2 - 1) * radius,
                    (RANDOM.m_188500_() - 0.5) * 0.02, 0.01 + RANDOM.m_188500_() * 0.01,
                    (RANDOM.m_188500_() - 0.5) * 0.02);
        }
    }

    /** 泥を巻き上げる柔らかい底 */
    private static boolean softBottom(BlockState state) {
        return state.m_204336_(BlockTags.f_13029_) || state.m_204336_(BlockTags.f_144274_)
                || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50129_)
                || state.m_60713_(Blocks.f_220864_) || state.m_60713_(Blocks.f_50135_);
    }

    private UnderwaterCritters() {}
}
