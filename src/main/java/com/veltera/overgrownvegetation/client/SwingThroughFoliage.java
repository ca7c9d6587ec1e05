/*
 * Lets a weapon swing reach an entity behind foliage that has no collision shape. retarget checks,
 * in order, that the local player is the camera entity, the config is loaded and enabled, and
 * player.m_6144_() is false. It also needs the crosshair on a block, a main-hand item that counts
 * as a weapon, and a block that qualifies. Any failed check leaves the crosshair target untouched.
 * Otherwise it casts a ray along the look vector to cap the distance at the first collidable
 * block, then searches for an entity within that cap, replacing both hit fields only when one is
 * found.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SwingThroughFoliage {

    private SwingThroughFoliage() {
    }

    /** 武器で当たり判定のない葉を狙っているとき、その奥の届く範囲の実体へ照準を移す。 */
    public static void retarget(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        ClientLevel level = mc.f_91073_;
        if (player == null || level == null || mc.m_91288_() != player) {
            return;
        }
        // The spec must be loaded before swingThroughFoliage.get() can be read, so isLoaded
        // short-circuits first.
        if (!OvergrownVegetationConfig.SPEC.isLoaded()
                || !OvergrownVegetationConfig.COMMON.swingThroughFoliage.get()) {
            return;
        }
        if (player.m_6144_()) {
            return;
        }
        if (!(mc.f_91077_ instanceof BlockHitResult blockHit)
                || blockHit.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }
        if (!isWeapon(player.m_21205_())) {
            return;
        }
        if (!isSwingThrough(level, blockHit.m_82425_())) {
            return;
        }

        // Uses entity reach; a zero or negative reach gives no usable ray and ends the method.
        double reach = player.getEntityReach();
        if (reach <= 0.0) {
            return;
        }
        Vec3 eye = player.m_20299_(partialTick);
        Vec3 look = player.m_20252_(partialTick);
        Vec3 end = eye.m_82549_(look.m_82490_(reach));
        // Distances are compared squared: a reach of 3.0 allows 9.0, which shrinks to the squared
        // distance of the first collidable block if one lies closer.
        double limitSq = reach * reach;

        // COLLIDER uses collision shapes, so foliage without one does not stop this ray; only a
        // real obstacle caps the entity search.
        BlockHitResult solid = level.m_45547_(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (solid.m_6662_() != HitResult.Type.MISS) {
            limitSq = Math.min(limitSq, solid.m_82450_().m_82557_(eye));
        }

        // The search box is the player's bounds stretched along the full reach vector and grown by
        // 1.0; only entities passing canTarget within limitSq count.
        EntityHitResult entityHit = ProjectileUtil.m_37287_(player, eye, end,
                player.m_20191_().m_82369_(look.m_82490_(reach)).m_82400_(1.0),
                SwingThroughFoliage::canTarget, limitSq);
        if (entityHit == null) {
            return;
        }
        // Both the hit result and the crosshair entity are replaced, so the two fields agree on
        // the new target.
        mc.f_91077_ = entityHit;
        mc.f_91076_ = entityHit.m_82443_();
    }

    /**
     * A block qualifies unless state.m_60795_() holds or it carries NOT_SWING_THROUGH, and then
     * only if its shape at pos reports empty.
     */
    private static boolean isSwingThrough(ClientLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || state.m_204336_(ModTags.NOT_SWING_THROUGH)) {
            return false;
        }
        return state.m_60812_(level, pos).m_83281_();
    }

    private static boolean canTarget(Entity entity) {
        return !entity.m_5833_() && entity.m_6087_() && entity.m_6097_();
    }

    /**
     * Swords, axes and tridents count by class, including subclasses; any other non-empty stack
     * counts only if tagged SWINGS_THROUGH_FOLIAGE.
     */
    private static boolean isWeapon(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        if (item instanceof SwordItem || item instanceof AxeItem || item instanceof TridentItem) {
            return true;
        }
        return stack.m_204117_(ModTags.SWINGS_THROUGH_FOLIAGE);
    }
}
