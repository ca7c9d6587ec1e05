/*
 * Makes the draught throwable: using it launches a WitherDraughtEntity carrying the stack and
 * takes one item unless the player can build instantly.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * 枯らし薬。投げると {@link WitherDraughtEntity} になり、着弾点の草盤を枯らす。
 */
public class WitherDraughtItem extends Item {

    public WitherDraughtItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server spawns the thrown bottle; it flies like a splash potion.
        if (!level.f_46443_) {
            WitherDraughtEntity thrown = new WitherDraughtEntity(level, player);
            thrown.m_37446_(stack);
            // Aims along the player's view with a pitch offset of -20, speed 0.5 and inaccuracy 1.
            thrown.m_37251_(player, player.m_146909_(), player.m_146908_(), -20.0F, 0.5F, 1.0F);
            level.m_7967_(thrown);
        }
        // Players with instant build keep the whole stack.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        // Success on the client and consume on the server.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }
}
