/*
 * Adds at most one extra item to a mob's death drops on the server and leaves the existing drop
 * list as it is. onLivingDrops requires player involvement and takes the looting level. It then
 * passes a single random number to rollDrop, which picks the item from the mob's type tags and the
 * chances in ExpeditionSpec.
 */
package com.veltera.overgrownvegetation.survival.expedition;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.ExpeditionSpec;
import com.veltera.overgrownvegetation.registry.ModExpedition;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 遠征用の追加ドロップ。
 * 既存のドロップには触らず、ExpeditionSpec の確率で 1 個足す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ExpeditionDrops {

    private ExpeditionDrops() {
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        var victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // プレイヤーが倒したか、最近プレイヤーに殴られていた場合だけ足す。
        if (!(event.getSource().m_7639_() instanceof Player) && !event.isRecentlyHit()) {
            return;
        }
        int looting = looting(level, event);
        // One roll in [0, 1) is drawn per death and reused for both tag tests in rollDrop, so a
        // mob in both tags can get only one of the two items.
        net.minecraft.world.item.ItemStack extra = rollDrop(victim, looting, level.f_46441_.m_188500_());
        if (!extra.m_41619_()) {
            // The extra item spawns at the victim's position, alongside the other drops in the
            // list.
            event.getDrops().add(new ItemEntity(level, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), extra));
        }
    }

    /**
     * 何を足すかの判定。GROUP_3 なら硬い樹皮片、GROUP_2 なら休眠嚢を、
     * 基本確率 + ドロップ増加ボーナス × レベルで落とす。外れたら空。
     */
    public static net.minecraft.world.item.ItemStack rollDrop(LivingEntity victim, int looting, double roll) {
        ExpeditionSpec e = DesignData.sporeField().expedition();
        // GROUP_3 is tested first. With, for example, a chance of 0.05, a bonus of 0.02 and
        // looting 3, the threshold is 0.05 + 0.06 = 0.11, so a roll of 0.08 drops the bark shard.
        // If this test fails, the same roll is then compared with the cure threshold.
        if (victim.m_6095_().m_204039_(ModTags.GROUP_3)
                && roll < e.barkDropChance() + e.barkLootingBonus() * looting) {
            return new net.minecraft.world.item.ItemStack(ModExpedition.HARD_BARK_SHARD.get());
        }
        if (victim.m_6095_().m_204039_(ModTags.GROUP_2)
                && roll < e.cureDropChance() + e.cureLootingBonus() * looting) {
            return new net.minecraft.world.item.ItemStack(ModExpedition.DORMANCY_SAC.get());
        }
        // An empty stack means no drop, and the caller tests for it before adding anything.
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    private static int looting(ServerLevel level, LivingDropsEvent event) {
        // 攻撃者が生き物のときだけ、LivingDropsEvent が計算したドロップ増加レベルを使う。
        return event.getSource().m_7639_() instanceof LivingEntity
                ? event.getLootingLevel()
                : 0;
    }
}
