/*
 * Turns player kills into kill points. A death on the server counts only when a real player caused
 * it and EconomySoak.repelling is unset. The victim's type is then mapped to a kill kind, which is
 * credited to the overworld's phase data.
 */
package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.director.EconomySoak;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KillPoints {

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;
        // Kills credited to no entity, to a non-player or to a FakePlayer earn nothing.
        if (!(event.getSource().m_7639_() instanceof Player player) || player instanceof FakePlayer) return;
        if (EconomySoak.repelling) return;
        int kindOf = kindOf(victim.m_6095_());
        if (kindOf < 0) return;
        // Kill points are always tracked in the overworld's phase data
        ServerLevel overworld = level.m_7654_().m_129783_();
        PhaseData.get(overworld).addKillPoints(overworld, kindOf);
    }

    /**
     * Maps a type's group to a kill kind from 0 to 4, or -1 when it earns nothing. Group 1 splits
     * on the registry path: paths starting with developed_ give 1 and all others give 0. Groups 2
     * to 4 keep their number, while critter groups (number 0), groups 5 to 8 and untagged types
     * give -1. For example a group 3 type gives 3 and a group 6 type gives -1.
     */
    public static int kindOf(EntityType<?> type) {
        MobGroup group = MobGroup.of(type);
        if (group == null) return -1;
        return group.number() < 1 || group.number() > 4
                ? -1
                : group.number() == 1
                        ? BuiltInRegistries.f_256780_.m_7981_(type).m_135815_().startsWith("developed_") ? 1 : 0
                        : group.number();
    }

    private KillPoints() {}
}
