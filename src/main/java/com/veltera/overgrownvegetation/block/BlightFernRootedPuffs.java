package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.client.SporeJets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Spore puffs from the Blightfern's stalk tips, triggered by "puff:N" keyframe instructions
 * (N = the sac, 1-based). Underwater they become rising bubbles instead.
 */
public final class BlightFernRootedPuffs {
    private static final int ROOTED_COUNT = 32;
    private static final int ROOTED_TICKS = 8;
    /** A subtler puff for the walking form. */
    private static final int WALKING_COUNT = ROOTED_COUNT * 3 / 8;
    private static final int WALKING_TICKS = ROOTED_TICKS * 3 / 4;

    /**
     * Per sac (index = sac - 1): the tip offset x, y, z and then the puff direction x, y, z,
     * in the model's own frame.
     */
    private static final double[][] ROOTED_TIPS = {
            {0.000, 0.395, -0.383,   0.000, 0.976, -0.216},
            {-0.391, 0.281, -0.385,  -0.345, 0.774, -0.531},
            {0.213, 0.471, -0.368,   0.108, 0.976, -0.187},
            {0.236, 0.299, 0.475,    0.169, 0.850, 0.498},
            {0.514, 0.296, -0.180,   0.438, 0.893, -0.100},
            {-0.149, 0.269, 0.349,   -0.287, 0.893, 0.346},
            {-0.488, 0.288, 0.025,   -0.677, 0.733, 0.059},
            {0.338, 0.244, 0.209,    0.172, 0.976, 0.132},
            {0.231, 0.317, 0.019,    0.216, 0.976, -0.019},
    };

    /** The same for the walking form, read the same way as the rooted table above. */
    private static final double[][] WALKING_TIPS = {
            {0.000, 0.641, -0.317,   0.000, 0.976, -0.216},
            {-0.388, 0.568, -0.380,  -0.345, 0.774, -0.531},
            {0.200, 0.742, -0.346,   0.108, 0.976, -0.187},
            {0.239, 0.588, 0.480,    0.169, 0.850, 0.498},
            {0.462, 0.564, -0.157,   0.438, 0.893, -0.100},
            {-0.159, 0.564, 0.367,   -0.287, 0.893, 0.346},
            {-0.476, 0.575, 0.024,   -0.677, 0.733, 0.059},
            {0.316, 0.514, 0.192,    0.172, 0.976, 0.132},
            {0.230, 0.604, 0.019,    0.216, 0.976, -0.019},
    };

    private BlightFernRootedPuffs() {}

    /** Client-side: the rooted puffs for one keyframe instruction string. */
    static void puff(BlightFernRootedBlockEntity entity, String instructions) {
        Level level = entity.m_58904_();
        if (level == null) return;
        int sac = sac(instructions);
        // A value of 0 means there is no usable puff instruction, so nothing is emitted.
        if (sac <= 0) return;
        emit(level, entity.m_58899_().m_123341_() + 0.5, entity.m_58899_().m_123342_(),
                entity.m_58899_().m_123343_() + 0.5, entity.yaw(),
                ROOTED_TIPS[sac - 1], ROOTED_COUNT, ROOTED_TICKS, true);
    }

    /** Client-side: the walking form's puff, at the creature's position with the given yaw. */
    public static void puffWalking(Entity creature, float yaw, String instructions) {
        int sac = sac(instructions);
        if (sac <= 0) return;
        emit(creature.m_9236_(), creature.m_20185_(), creature.m_20186_(), creature.m_20189_(),
                yaw, WALKING_TIPS[sac - 1], WALKING_COUNT, WALKING_TICKS, false);
    }

    private static int sac(String instructions) {
        // Parts are separated by ';'. The first "puff:" part decides, even when its number fails
        // to parse.
        for (String part : instructions.split(";")) {
            part = part.trim();
            if (!part.startsWith("puff:")) continue;
            try {
                int sac = Integer.parseInt(part.substring(5).trim());
                // This is bounded by the rooted table alone. Both tables have 9 rows, so a row
                // added to one must also be added to the other.
                return sac >= 1 && sac <= ROOTED_TIPS.length ? sac : 0;
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }

    private static void emit(Level level, double bx, double by, double bz, float yaw,
                             double[] tip, int count, int ticks, boolean sound) {
        // A yaw of 90 gives 90 degrees here (cos 0, sin 1), so x = bx + ez and z = bz - ex.
        double radians = Math.toRadians(180.0 - yaw);
        double yawCos = Math.cos(radians);
        double yawSin = Math.sin(radians);
        // The model's x axis is mirrored against the world's...
        double ex = -tip[0];
        double ez = tip[2];
        double motX = -tip[3];
        double motZ = tip[5];
        // ...then offset and direction are turned by the yaw about the vertical axis.
        double x = bx + ex * yawCos + ez * yawSin;
        double z = bz - ex * yawSin + ez * yawCos;
        double mx = motX * yawCos + motZ * yawSin;
        double mz = -motX * yawSin + motZ * yawCos;

        // The tip height is not turned; it only adds to the base height.
        double py = by + tip[1];
        BlockPos at = BlockPos.m_274561_(x, py, z);
        if (level.m_6425_(at).m_205070_(FluidTags.f_13131_)) {
            // Underwater a spore puff is just bubbles drifting up.
            for (int i = 0, n = count / 3; i < n; i++) {
                level.m_7106_(ParticleTypes.f_123795_, x, py, z,
                        mx * 0.15 + (level.m_213780_().m_188500_() - 0.5) * 0.05,
                        0.08 + level.m_213780_().m_188500_() * 0.1,
                        mz * 0.15 + (level.m_213780_().m_188500_() - 0.5) * 0.05);
            }
        } else {
            // Vertical speed tip[4] passes through unturned, since the turn is about the vertical
            // axis.
            SporeJets.start(x, py, z, mx, tip[4], mz, count, ticks);
            // Only the rooted form plays a sound; the walking form passes false.
            if (sound) {
                level.m_7785_(x, py, z, SoundEvents.f_144186_, SoundSource.BLOCKS,
                        0.2F, Mth.m_216267_(level.m_213780_(), 1.4F, 1.7F), false);
            }
        }
    }
}
