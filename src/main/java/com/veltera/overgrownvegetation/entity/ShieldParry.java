/*
 * Decides whether a defender may parry and applies the bounce. canParry requires a shield-capable
 * item in use for no more than the configured window and the defender facing the attacker
 * horizontally. applyParry throws the bounced entity away from the defender, knocks the defender
 * back and plays the parry sound; it does not call canParry itself.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.registry.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;

/**
 * 盾によるパリィ。構えた直後の盾で相手を弾き返す。
 */
public final class ShieldParry {

    /** 弾いた相手の水平速度に掛ける倍率。 */
    private static final double BOUNCE_HORIZONTAL = 0.85;
    /**
     * Floor on bounce speed, fixed upward velocity, and strength of the defender's own knockback.
     */
    private static final double BOUNCE_MIN = 0.42;
    private static final double BOUNCE_LIFT = 0.34;
    private static final double DEFENDER_PUSH = 0.38;

    /**
     * 盾を構え始めて間もなく、相手の方を向いているか。
     */
    public static boolean canParry(LivingEntity defender, Entity attacker) {
        if (!isRaisingShield(defender)) {
            return false;
        }
        // A shield held longer than the configured tick window no longer parries.
        if (defender.getTicksUsingItem() > OvergrownVegetationConfig.COMMON.invaderParryWindowTicks.get()) {
            return false;
        }

        Vec3 facing = defender.getViewVector(1.0F);
        Vec3 toDefender = attacker.position().vectorTo(defender.position()).normalize();
        // toDefender points from attacker to defender, so facing the attacker gives a negative
        // dot: defender facing +X with the attacker to the east gives -1, while exactly sideways
        // gives 0 and fails.
        return new Vec3(toDefender.x, 0, toDefender.z).dot(facing) < 0;
    }

    private static boolean isRaisingShield(LivingEntity entity) {
        if (!entity.isUsingItem()) {
            return false;
        }
        ItemStack using = entity.getUseItem();
        return !using.isEmpty() && using.canPerformAction(ToolActions.SHIELD_BLOCK);
    }

    public static void applyParry(Entity bounced, LivingEntity defender) {
        Level level = defender.level();
        double fromX = bounced.getX() - defender.getX();
        double fromZ = bounced.getZ() - defender.getZ();
        double distance = Math.sqrt(fromX * fromX + fromZ * fromZ);

        Vec3 away;
        if (distance > 1.0e-4) {
            away = new Vec3(fromX / distance, 0, fromZ / distance);
        } else {
            // 水平位置が重なっていると向きが取れないので、視線の逆を使う。
            away = defender.getViewVector(1.0F).scale(-1);
        }

        // 最低限の速さを保って跳ね返す。
        double bounceSpeed = Math.max(BOUNCE_MIN, bounced.getDeltaMovement().horizontalDistance() * BOUNCE_HORIZONTAL);
        // Vertical speed is replaced outright by BOUNCE_LIFT, not added to.
        bounced.setDeltaMovement(away.x * bounceSpeed, BOUNCE_LIFT, away.z * bounceSpeed);
        bounced.hasImpulse = true;
        bounced.f_19864_ = true;

        // knockback pushes opposite to (fromX, fromZ), moving the defender away from the bounced
        // entity.
        defender.knockback(DEFENDER_PUSH, fromX, fromZ);
        defender.f_19864_ = true;

        level.playSound(null, defender.getX(), defender.getY(), defender.getZ(),
                ModSounds.SHIELD_PARRY.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Holds only static methods and is never instantiated.
     */
    private ShieldParry() {
    }
}
