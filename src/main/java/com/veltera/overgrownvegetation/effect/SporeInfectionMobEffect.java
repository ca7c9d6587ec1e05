package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EffectTable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Spore infection effect. Ticks every tick; on the server it adds the
 * current stage's hunger exhaustion to an infected player. The amplifier
 * stores the stage (stage = amplifier + 1).
 */
public class SporeInfectionMobEffect extends MobEffect {

    public SporeInfectionMobEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Applies every tick, so the exhaustion below is a per-tick amount.
        return true;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (!(entity instanceof Player player)) return;
        // Server only, so the exhaustion is not also added on the client.
        if (!(entity.m_9236_() instanceof ServerLevel)) return;
        double exhaustion = playerStage(amplifier).hungerExhaustionPerTick();
        // Zero or negative exhaustion is skipped.
        if (exhaustion > 0) player.m_36399_((float) exhaustion);
    }

    @Override
    public List<ItemStack> getCurativeItems() {
        // No curative items, so milk does not clear the stage.
        return new ArrayList<>();
    }

    public static EffectTable.StageSpec playerStage(int amplifier) {
        // Amplifier 0 is stage 1.
        return DesignData.effects().playerInfection().stage(amplifier + 1);
    }
}
