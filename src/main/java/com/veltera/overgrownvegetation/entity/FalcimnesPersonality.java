package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.entity.action.ActionDef;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.UseAnim;

/**
 * Personality math for Falcimnes: trait rolls, power-law tilts of action weights by trait, exclusive posture
 * weights, and a predicate telling whether a foe currently leaves an opening.
 */
public final class FalcimnesPersonality {

    /**
     * Pure static helpers; never instantiated.
     */
    private FalcimnesPersonality() {}

    /** Personality identifier. */
    public static final String ID = "personality";

    /** No result yet. */
    public static final int RESULT_NONE = 0;
    /** The strike connected. */
    public static final int RESULT_HIT = 1;
    /** The strike was blocked. */
    public static final int RESULT_BLOCKED = 2;
    /** The strike missed. */
    public static final int RESULT_MISSED = 3;

    /** Rolls a trait in {@code [0,1]} through a cosine easing, so values lean towards the extremes. */
    public static float roll(RandomSource random) {
        // An input of 0.25 gives about 0.146, 0.5 gives 0.5 and 0.75 gives about 0.854. The curve
        // is flat near both ends, so outputs bunch towards 0 and 1.
        return (float) ((1.0 - Math.cos(Math.PI * random.m_188500_())) * 0.5);
    }

    /**
     * Raises {@code authored} to the exponent {@code 2·(side - 0.5)}: a side of 0.5 is the identity, and a
     * non-positive authored value gives 1.
     */
    public static double tilt(double authored, float side) {
        // Example: authored 4 gives 4 at side 1, 1 at side 0.5 and 0.25 at side 0. The guard keeps
        // a zero authored value from reaching a negative power, which would be infinite.
        return authored <= 0 ? 1 : Math.pow(authored, 2 * (side - 0.5));
    }

    /** Product of the action's cautious, aggressive and flank tilts. */
    public static double weight(ActionDef def, float cautious, float aggressive, float flank) {
        // An authored 1.0 is neutral for every trait value, since 1 raised to any power is 1.
        return tilt(def.get("cautious", 1.0), cautious)
                * tilt(def.get("aggressive", 1.0), aggressive)
                * tilt(def.get("flank", 1.0), flank);
    }

    /** Maps {@code p} from {@code [0.5,1]} onto {@code [0,1]}; at or below 0.5 it is 0. */
    public static double over(float p) {
        return Math.max(0, (p - 0.5) * 2);
    }

    /** Weights {cautious, aggressive}: each side's {@link #over} scaled down by the other's. */
    public static float[] postureWeights(float cautious, float aggressive) {
        float overCau = (float) over(cautious);
        float overAgg = (float) over(aggressive);
        // Cautious 1 and aggressive 0.5 give {1, 0}. Both at 1 give {0, 0}. Both at 0.75 give
        // {0.25, 0.25}.
        return new float[] { overCau * (1.0F - overAgg), overAgg * (1.0F - overCau) };
    }

    /** Stride factor: cautious shortens it and aggressive lengthens it, each by up to 25%. */
    public static double stride(float cautious, float aggressive) {
        float[] w = postureWeights(cautious, aggressive);
        // The result stays in [0.75, 1.25]. Pure cautious gives 0.75, and balanced or mild traits
        // give 1.
        return 1 - 0.25 * w[0] + 0.25 * w[1];
    }

    /** Label for a result code; anything other than hit or blocked reads as missed. */
    public static String resultKey(int result) {
        return switch (result) {
            case RESULT_HIT -> "hit";
            case RESULT_BLOCKED -> "blocked";
            default -> "missed";
        };
    }

    /**
     * Whether {@code foe} leaves an opening for {@code self}: {@code self} stands outside the foe's 110° facing
     * cone, or a player foe has just swung, is not blocking (when {@code deep}), holds a fully drawn bow or
     * crossbow, or is eating or drinking.
     */
    public static boolean opening(LivingEntity self, LivingEntity foe, boolean deep) {
        double dx = self.m_20185_() - foe.m_20185_();
        double dz = self.m_20189_() - foe.m_20189_();
        // The angle from the foe to self is turned from radians into degrees and offset by 90
        // before the foe's facing is taken away. It is then compared in absolute value against
        // 110.
        float seen = Mth.m_14177_((float) (Math.atan2(dz, dx) * 57.29577951308232) - 90 - foe.m_6080_());
        // Outside the foe's facing cone.
        if (Math.abs(seen) > 110) return true;
        if (foe instanceof Player plr) {
            // A swing only counts while its counter is at most 2.
            if (plr.f_20911_ && plr.f_20913_ <= 2) return true;
            if (deep && !plr.m_21254_()) return true;
            // A fully drawn bow or crossbow, or eating and drinking, leaves the player exposed.
            if (plr.m_6117_()) {
                var stack = plr.m_21211_();
                if (stack.m_41720_() instanceof BowItem || stack.m_41720_() instanceof CrossbowItem) {
                    // Bow or crossbow use of 20 ticks or more counts as fully drawn.
                    if (plr.m_21252_() >= 20) return true;
                }
                var anim = stack.m_41780_();
                if (anim == UseAnim.EAT || anim == UseAnim.DRINK) return true;
            }
        }
        return false;
    }

}
