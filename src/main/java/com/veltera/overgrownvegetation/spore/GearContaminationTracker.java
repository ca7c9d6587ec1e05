/*
 * Adds contamination to a server player's gear on a fixed cadence, driven by the spore
 * concentration at the player's block. onPlayerTick filters out client-side, dead, spectator and
 * creative players and skips everything when the spec is disabled. It then computes one gain and
 * hands it to either the whole-inventory walker or the equipped-slot walker. Both walkers touch
 * only stacks that GearContamination.isContaminable accepts.
 */
package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.data.EffectTable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.PlayerTickEvent;

/**
 * 装备污染的"沾染入口"。
 *
 * <p>每隔 checkIntervalTicks 按玩家所在位置的孢子浓度,给已装备的各部位(或在 wholeInventory
 * 时给整个背包)中可污染的物品累加沾染量。累加量再乘以玩家的侵蚀系数
 * Erosion.gearContaminationFactor。创造/旁观模式免疫,只在服务端结算。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GearContaminationTracker {

    private GearContaminationTracker() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level) || !player.isAlive()) return;
        if (player.isSpectator() || player.isCreative()) return;

        EffectTable.GearContaminationSpec spec = GearContamination.spec();
        if (!spec.enabled()) return;
        // 按玩家 id 错开各玩家的检查节拍
        int interval = Math.max(1, spec.checkIntervalTicks());
        // Adding the entity id offsets each player's phase: with interval 20, a player with id 7
        // passes when f_19797_ + 7 is a multiple of 20, so checks for different players spread
        // across ticks.
        if (Math.floorMod(player.f_19797_ + player.getId(), interval) != 0) return;

        double percent = SporeConcentration.percentAt(level, player.blockPosition());
        // Multiplying by interval covers every tick skipped since the last check: gainPerTick
        // 0.01, interval 20 and erosion factor 1.5 give 0.3 per check.
        double gain = spec.gainPerTick(percent) * interval * Erosion.gearContaminationFactor(player);
        // A gain of zero or less stops here, so contaminate is never called with a non-positive
        // amount.
        if (gain <= 0) return;
        if (spec.wholeInventory()) contaminateInventory(player, gain);
        else contaminateEquipped(player, gain);
    }

    /** 全身所有可污染物件 = 三个库存容器(主栏含快捷栏/护甲/副手)。 */
    private static void contaminateInventory(ServerPlayer player, double gain) {
        contaminateAll(player.getInventory().items, gain);
        contaminateAll(player.getInventory().armor, gain);
        contaminateAll(player.getInventory().offhand, gain);
    }

    private static void contaminateEquipped(ServerPlayer player, double gain) {
        // Only what getItemBySlot returns for each EquipmentSlot value is touched, so unequipped
        // backpack items stay clean in this mode.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            if (GearContamination.isContaminable(stack)) {
                GearContamination.contaminate(stack, gain);
            }
        }
    }

    private static void contaminateAll(Iterable<ItemStack> stacks, double gain) {
        for (ItemStack stack : stacks) {
            if (GearContamination.isContaminable(stack)) {
                GearContamination.contaminate(stack, gain);
            }
        }
    }
}
