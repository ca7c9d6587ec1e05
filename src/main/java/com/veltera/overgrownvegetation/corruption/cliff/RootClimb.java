package com.veltera.overgrownvegetation.corruption.cliff;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.organ.OrganBlocks;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeMod;

/**
 * Climbing on tangled roots: contact detection and the climb rise, tuned by
 * {@link CliffTable.Climb}.
 */
public final class RootClimb {

    private RootClimb() {}

    /** How far past a player's hitbox a root still counts as touched. */
    static final double REACH = 0.08;

    /** The same reach for every other living entity. */
    static final double MOB_REACH = 0.25;

    /** Any tangled root within reach of the body counts as touching. */
    public static boolean touching(LivingEntity entity) {
        Level level = entity.m_9236_();
        AABB b = entity.m_20191_();
        // Only the lower 1.4 blocks of the body count.
        double top = b.f_82289_ + Math.min(1.4, entity.m_20206_());
        double reach = entity instanceof Player ? REACH : MOB_REACH;
        // Example: a player spanning x 10.2 to 10.8 with reach 0.08 gives 10.12 to 10.88, so only
        // block column 10 is scanned.
        int x0 = Mth.m_14107_(b.f_82288_ - reach), x1 = Mth.m_14107_(b.f_82291_ + reach);
        int z0 = Mth.m_14107_(b.f_82290_ - reach), z1 = Mth.m_14107_(b.f_82293_ + reach);
        // The +0.01 keeps feet resting a hair below a block boundary from counting the block
        // beneath.
        int y0 = Mth.m_14107_(b.f_82289_ + 0.01), y1 = Mth.m_14107_(top);
        // One mutable position is reused for every probe.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    if (level.m_8055_(cursor.m_122178_(x, y, z))
                            .m_60713_(OrganBlocks.TANGLED_ROOT.get())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Whether the entity is climbing: not a spectator, not standing on the
     * ground without pushing into a wall, and touching a root.
     */
    public static boolean climbing(LivingEntity entity) {
        if (entity.m_5833_()) {
            return false;
        }
        // On the ground, climbing only starts when pushing into a wall.
        if (entity.m_20096_() && !entity.horizontalCollision) {
            return false;
        }
        return touching(entity);
    }

    /** This entity's climb multiplier from the table. */
    public static double multiplier(LivingEntity entity) {
        CliffTable.Climb cfg = DesignData.cliff().climb;
        // Players always take the player multiplier, even if they count as plant-side.
        if (entity instanceof Player) {
            return cfg.player;
        }
        return PlantSideRules.isPlantSide(entity)
                ? cfg.plantSide : cfg.other;
    }

    /**
     * The vertical rise while climbing: from the entity's gravity toward 0.2,
     * scaled by its multiplier.
     */
    public static double riseFor(LivingEntity entity) {
        double vanilla = gravityOf(entity);
        // Gravity 0.08 gives a player 0.08 + 0.12 × 0.85 = 0.182, and a plant-side entity 0.08 +
        // 0.12 × 1.75 = 0.29. A multiplier above 1 overshoots 0.2.
        return vanilla + (0.2 - vanilla) * multiplier(entity);
    }

    /** The entity's gravity attribute, 0.08 if it has none. */
    public static double gravityOf(LivingEntity entity) {
        // No-gravity entities do not fall.
        if (entity.m_20068_()) {
            // With gravity 0, the rise is 0.2 × multiplier, e.g. 0.17 for a player.
            return 0.0;
        }
        AttributeInstance inst = entity.m_21051_(ForgeMod.ENTITY_GRAVITY.get());
        return inst != null ? inst.m_22135_() : 0.08;
    }
}
