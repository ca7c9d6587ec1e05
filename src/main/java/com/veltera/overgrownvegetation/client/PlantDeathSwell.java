/*
 * Makes bursting plant corpses swell and shake in the span between the end of the death animation
 * and the burst. progress maps the death timer into 0 to 1, and apply turns that into a jitter
 * translation and a growing scale on the pose stack.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.client.infect.GenericInfectionClient;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * 破裂する死体を、死亡アニメのあと破裂まで膨らませて震わせる。
 */
public final class PlantDeathSwell {

    /** 破裂直前の膨らみ */
    static final float SWELL_XZ = 0.45F;
    static final float SWELL_Y = 0.28F;
    /** 震えの振幅（始まりと終わり） */
    static final float SHAKE_START = 0.015F;
    static final float SHAKE_END = 0.07F;

    private PlantDeathSwell() {}

    /** 死んでいて、破裂する個体だけを対象にする */
    public static boolean applies(LivingEntity living) {
        // The second argument says whether GenericInfectionClient has data for this entity.
        return living.f_20919_ > 0
                && PlantSideRules.burstsWith(living, GenericInfectionClient.of(living) != null);
    }

    /**
     * 死亡アニメが終わってから破裂までの進み（0〜1）。
     */
    public static float progress(LivingEntity living, float partialTick) {
        int animTicks = PlantSideRules.deathAnimTicks(living);
        // Counting starts from the tick after the animation ends. Example: animTicks 20, burstTick
        // 60, timer 41, partial 0 gives age 20 and progress 20/40 = 0.5.
        float age = living.f_20919_ - animTicks - 1 + partialTick;
        return Mth.m_14036_(age / (PlantSideRules.burstTick(living) - animTicks), 0F, 1F);
    }

    /**
     * 震えと膨らみを行列に足す。
     */
    public static void apply(PoseStack stack, LivingEntity living, float partialTick) {
        if (living.f_20919_ <= PlantSideRules.deathAnimTicks(living)) {
            return;
        }
        float p = progress(living, partialTick);
        // e is p times m_14116_(p), so the swell starts slowly and speeds up near the burst.
        float e = p * Mth.m_14116_(p);

        float t = living.f_19797_ + partialTick;
        // Grows from 0.015 to 0.07 and is scaled by m_20205_, with a floor of 0.4.
        float shake = Mth.m_14179_(p, SHAKE_START, SHAKE_END) * Math.max(0.4F, living.m_20205_());
        int s = living.m_19879_();
        // The seed s from m_19879_ shifts the phase so corpses do not shake in step. Dividing by
        // 1.5, the sum of the two term weights, keeps the size within shake.
        float sx = shake * (Mth.m_14031_(t * 3.7F + s) + 0.5F * Mth.m_14031_(t * 8.3F + s * 1.7F)) / 1.5F;
        float sz = shake * (Mth.m_14089_(t * 4.1F + s * 0.7F) + 0.5F * Mth.m_14031_(t * 7.1F + s * 2.3F)) / 1.5F;
        stack.m_252880_(sx, shake * 0.4F * Mth.m_14031_(t * 5.3F + s * 0.3F), sz);
        float swellXZ = 1F + SWELL_XZ * e;
        // At p = 1 the scale is 1.45 across and 1.28 tall.
        stack.m_85841_(swellXZ, 1F + SWELL_Y * e, swellXZ);
    }
}
