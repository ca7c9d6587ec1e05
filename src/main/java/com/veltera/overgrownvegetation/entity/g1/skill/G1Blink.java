/*
 * Finds and performs short teleports for developed parasitized mobs. standAt turns an x, z column
 * near a reference height into a standing spot, or null if none is usable. pickNear samples
 * columns near a point, and pickAround samples them around the mob, optionally keeping the
 * best-scored spot. go moves the mob and emits an event, sounds and spore puffs at both ends,
 * bring places another entity beside a destination, and corruptionAround counts corrupted columns
 * around a block.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;

import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class G1Blink {
    /**
     * NEAR_MIN and NEAR_MAX bound the ring that pickNear samples, and TRIES matches its 16
     * attempts. The PUFF values match what puff passes.
     */
    public static final double MIN = 10.0;
    public static final double MAX = 20.0;
    static final double NEAR_MIN = 2.5;
    static final double NEAR_MAX = 3.5;
    static final int TRIES = 16;
    static final double PUFF_RADIUS = 2.0;
    public static final double PUFF_DOSE_CENTER = 150.0;
    static final double PUFF_DOSE_EDGE = 50.0;

    private G1Blink() {
    }

    @Nullable
    public static Vec3 standAt(DevelopedParasitized developed, double x, double playerY, double z) {
        Level level = developed.m_9236_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int playerFloor = Mth.m_14107_(playerY);
        // For playerY 64.7 the floor is 64, so feet heights 67 down to 57 are tried, each testing
        // the block just beneath.
        int top = playerFloor + 3;
        float half = developed.m_20205_() * 0.5f;
        float height = developed.m_20206_();
        // Scan down to the first solid ground; only that spot is considered.
        for (int y = top; y >= top - 10; --y) {
            pos.m_122178_(Mth.m_14107_(x), y - 1, Mth.m_14107_(z));
            // A block in an unloaded area ends the search with null.
            if (!ChunkEdgeGuard.isLoaded(level, (BlockPos)pos)) {
                return null;
            }
            BlockState ground = level.m_8055_((BlockPos)pos);
            if (!ground.m_280555_()) continue;
            // Ground holding a fluid of this tag rejects the column, as does a body box that
            // collides or contains liquid. The scan never continues to lower ground after that.
            if (ground.m_60819_().m_205070_(FluidTags.f_13131_)) {
                return null;
            }
            AABB body = new AABB(x - (double)half, (double)y, z - (double)half, x + (double)half, (double)y + (double)height, z + (double)half);
            if (!level.m_45756_((Entity)developed, body) || level.m_46855_(body)) {
                return null;
            }
            return new Vec3(x, (double)y, z);
        }
        return null;
    }

    @Nullable
    public static Vec3 pickNear(DevelopedParasitized developed, Vec3 point, double minDist, double maxDist) {
        RandomSource random = developed.m_217043_();
        double dx = point.f_82479_ - developed.m_20185_();
        double dz = point.f_82481_ - developed.m_20189_();
        // Returns null when the point sits horizontally on the mob, since there is then no bearing
        // to it.
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.001) {
            return null;
        }
        double bearing = Math.atan2(dz, dx);
        for (int attempt = 0; attempt < 16; ++attempt) {
            double angle;
            double radius;
            double x;
            double z;
            // If the point is within maxDist plus 3.5, the spot is drawn 2.5 to 3.5 blocks from
            // the point, on the half circle facing the mob. Farther points instead get a step from
            // the mob toward them, within about 20 degrees of the bearing and minDist to maxDist
            // long. With maxDist 20, a point 22 away gives a ring spot and one 30 away gives a
            // step.
            if (distance - NEAR_MAX <= maxDist) {
                angle = bearing + Math.PI + (random.m_188500_() - 0.5) * Math.PI;
                radius = NEAR_MIN + random.m_188500_() * (NEAR_MAX - NEAR_MIN);
                x = point.f_82479_ + Math.cos(angle) * radius;
                z = point.f_82481_ + Math.sin(angle) * radius;
            } else {
                angle = bearing + (random.m_188500_() - 0.5) * 0.7;
                radius = minDist + random.m_188500_() * (maxDist - minDist);
                x = developed.m_20185_() + Math.cos(angle) * radius;
                z = developed.m_20189_() + Math.sin(angle) * radius;
            }
            // standAt begins three blocks above the higher of the mob's and the point's heights.
            Vec3 spot = G1Blink.standAt(developed, x, Math.max(developed.m_20186_(), point.f_82480_), z);
            if (spot == null) continue;
            return spot;
        }
        return null;
    }

    @Nullable
    public static Vec3 pickAround(DevelopedParasitized developed, double minDist, double maxDist, @Nullable ToDoubleFunction<BlockPos> score, int tries) {
        RandomSource random = developed.m_217043_();
        Vec3 bestSpot = null;
        // Starts at the lowest double so any finite first score wins. Ties keep the earlier spot,
        // and a NaN score is never chosen.
        double bestScore = -1.7976931348623157E308;
        int kept = 0;
        // At most 32 columns are sampled. With a score function, the search stops once tries valid
        // spots have been scored; without one, the first valid spot is returned.
        for (int attempt = 0; attempt < 32 && kept < tries; ++attempt) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            double radius = minDist + random.m_188500_() * (maxDist - minDist);
            Vec3 spot = G1Blink.standAt(developed, developed.m_20185_() + Math.cos(angle) * radius, developed.m_20186_(), developed.m_20189_() + Math.sin(angle) * radius);
            if (spot == null) continue;
            if (score == null) {
                return spot;
            }
            ++kept;
            // The spot's y is at the feet, so y minus 0.5 scores the ground block beneath it.
            double value = score.applyAsDouble(BlockPos.m_274561_(spot.f_82479_, spot.f_82480_ - 0.5, spot.f_82481_));
            if (!(value > bestScore)) continue;
            bestScore = value;
            bestSpot = spot;
        }
        return bestSpot;
    }

    public static int corruptionAround(ServerLevel level, BlockPos point) {
        // Each of the 25 columns in the 5 by 5 square counts once if any of its three cells, from
        // one below to one above, is loaded and corrupted. The result therefore ranges from 0 to
        // 25.
        int count = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -2; x <= 2; ++x) {
            for (int z = -2; z <= 2; ++z) {
                for (int y = -1; y <= 1; ++y) {
                    pos.m_122178_(point.m_123341_() + x, point.m_123342_() + y, point.m_123343_() + z);
                    if (!ChunkEdgeGuard.isLoaded(level, (BlockPos)pos) || !OvergrownLayerData.isCorruptedCell(level, (BlockPos)pos, level.m_8055_((BlockPos)pos))) continue;
                    ++count;
                    break;
                }
            }
        }
        return count;
    }

    public static void go(DevelopedParasitized developed, Vec3 to) {
        if (!(developed.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // from is read before the move so the game event, the first sound and the first puff
        // happen at the old spot.
        Vec3 from = developed.m_20182_();
        developed.m_8127_();
        developed.m_20153_();
        developed.m_21573_().m_26573_();
        developed.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        developed.m_20256_(Vec3.f_82478_);
        developed.f_19789_ = 0.0f;
        level.m_7605_((Entity)developed, (byte)46);
        level.m_214171_(GameEvent.f_238175_, from, GameEvent.Context.m_223717_((Entity)developed));
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, SoundEvents.f_11852_, SoundSource.HOSTILE, 1.0f, 0.6f);
        level.m_6263_(null, to.f_82479_, to.f_82480_, to.f_82481_, SoundEvents.f_11852_, SoundSource.HOSTILE, 1.0f, 0.6f);
        G1Blink.puff(level, developed, from);
        G1Blink.puff(level, developed, to);
        // countTeleport runs last, after the mob has arrived at the destination.
        developed.countTeleport(from, to);
    }

    public static void bring(DevelopedParasitized developed, Entity stuck, Vec3 behind, float facing) {
        // The target spot lies 1.2 blocks from behind, along the facing yaw at pitch 0. If the
        // entity's box there collides or holds liquid, it is placed exactly at behind instead,
        // with no second check.
        Vec3 look = Vec3.m_82498_(0.0f, facing);
        double tx = behind.f_82479_ + look.f_82479_ * 1.2;
        double tz = behind.f_82481_ + look.f_82481_ * 1.2;
        float half = stuck.m_20205_() * 0.5f;
        AABB box = new AABB(tx - (double)half, behind.f_82480_, tz - (double)half, tx + (double)half, behind.f_82480_ + (double)stuck.m_20206_(), tz + (double)half);
        if (!developed.m_9236_().m_45756_(stuck, box) || developed.m_9236_().m_46855_(box)) {
            tx = behind.f_82479_;
            tz = behind.f_82481_;
        }
        stuck.m_8127_();
        stuck.m_6021_(tx, behind.f_82480_, tz);
        stuck.m_20256_(Vec3.f_82478_);
        stuck.f_19789_ = 0.0f;
        stuck.f_19864_ = true;
    }

    private static void puff(ServerLevel level, DevelopedParasitized developed, Vec3 at) {
        // Dose 150 at the center falls to 50 at the 2-block edge, and the remaining arguments are
        // zero.
        G1SporeBlast.blast(level, developed, at, 0, 0.0, 0.0, 150.0, 50.0, 2.0, 0.0f, 0.0);
    }
}
