package com.veltera.overgrownvegetation.nest;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NestTable;
import com.veltera.overgrownvegetation.entity.ArboraEntity;

import java.util.Collection;
import java.util.Iterator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

/** Lets an arbora near its nest pick up one drop from what it kills. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NestHauling {

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Only kills credited to an arbora count.
        if (!(event.getSource().getEntity() instanceof ArboraEntity arbora)) return;
        if (!arbora.carriedLoot().isEmpty()) return; // already carrying something
        if (!(arbora.level() instanceof ServerLevel level)) return;
        NestTable t = DesignData.nest();
        // The nearest nest must have a route and lie within haulNestRadius of the arbora, not of
        // the victim.
        NestData.Nest nest = NestData.get(level).nearest(arbora.blockPosition());
        // Only nests with a route can receive a carry.
        if (nest == null || nest.route().isEmpty()) return;
        // The cast comes first, so the square is worked out in double and cannot overflow int.
        if (nest.origin().distSqr(arbora.blockPosition()) > (double) t.haulNestRadius() * t.haulNestRadius()) return;

        Collection<ItemEntity> drops = event.getDrops();
        for (Iterator<ItemEntity> it = drops.iterator(); it.hasNext(); ) {
            // Only one drop is taken: the first non-empty stack is copied into the carry and
            // removed so it never spawns. The rest drop as usual.
            ItemStack stack = it.next().getItem();
            if (stack.isEmpty()) continue;
            // The first non-empty drop is taken instead of dropped.
            arbora.setCarriedLoot(stack.copy());
            it.remove();
            return;
        }
    }

    private NestHauling() {}
}
