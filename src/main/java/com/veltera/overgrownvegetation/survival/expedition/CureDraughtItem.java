/*
 * Drinkable item that clears spore infection. Using it starts a 32-tick drink. When the use
 * finishes, the server sets a player's infection stage to 0 or removes the effect from any other
 * living entity. One draught is then used up unless the drinker is a creative player.
 */
package com.veltera.overgrownvegetation.survival.expedition;

import com.veltera.overgrownvegetation.effect.SporeInfectionEffects;
import com.veltera.overgrownvegetation.registry.ModMobEffects;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * 治療薬。飲み干すと胞子感染が治る（プレイヤーは感染段階が 0 に戻る）。
 */
public class CureDraughtItem extends Item {

    /** 飲むのにかかる tick */
    private static final int DRINK_TICKS = 32;

    public CureDraughtItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Shows the drinking animation while the item is in use.
     */
    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    /**
     * Length of one use in ticks; m_5922_ runs once this time runs out.
     */
    @Override
    public int m_8105_(ItemStack stack) {
        return DRINK_TICKS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Drinking starts here; the cure lands in m_5922_ once the use finishes.
        player.m_6672_(hand);
        // The stack is returned unchanged, since nothing is consumed until the use completes.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Only the server cures.
        if (!level.f_46443_) {
            if (entity instanceof Player player) {
                // Stage 0 clears the effect and the stage's modifiers together.
                SporeInfectionEffects.setPlayerStage(player, 0);
            } else {
                entity.m_21195_(ModMobEffects.SPORE_INFECTION.get());
            }
        }
        // Creative players keep the draught.
        if (!(entity instanceof Player player && player.m_150110_().f_35937_)) {
            // This runs on both sides, so each side shrinks its own copy of the stack. At a count
            // of 1 the stack becomes empty, and that empty stack is what gets returned.
            stack.m_41774_(1);
        }
        return stack;
    }
}
