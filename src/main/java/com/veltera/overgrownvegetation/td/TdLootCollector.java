/*
 * Catches the drops of mobs tagged for the active TD event and puts them into the target block's
 * storage. onDrops runs at LOW priority, after normal handlers have changed the list. It confirms
 * the mob's event tag and that the target block entity exists. It then passes the drop list's
 * iterator to collect, which removes each stack that fits fully and shrinks each stack that fits
 * partly.
 */
package com.veltera.overgrownvegetation.td;

import com.veltera.overgrownvegetation.raid.EventMobs;

import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

/**
 * TD イベントの Mob のドロップを、地面に落とす前に目標ブロックのストレージへ入れる。
 * 入りきらなかった分はそのまま地面に落ちる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TdLootCollector {

    /**
     * drops を storage へ入れる。全部入った {@link ItemEntity} はリストから除き、
     * 一部だけ入ったものは残りの量に減らす。
     */
    static void collect(TargetStorage storage, Iterator<ItemEntity> drops) {
        while (drops.hasNext()) {
            final ItemEntity drop = drops.next();
            // insert returns what did not fit; an empty stack means everything was stored.
            final ItemStack rest = storage.insert(drop.getItem(), 0);
            if (rest.isEmpty()) {
                drops.remove(); // 全部入った: 地面に落とさない
            } else if (rest.getCount() != drop.getItem().getCount()) {
                drop.setItem(rest); // 一部入った: 残りだけ地面に落とす
            }
        }
    }

    /** 進行中の TD イベントに属する Mob のドロップを、目標のストレージへ回収する。 */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDrops(LivingDropsEvent event) {
        // Empty drops, entities that are not mobs, and client-side levels return early before any
        // event lookup.
        if (event.getDrops().isEmpty() || !(event.getEntity() instanceof Mob mob)
                || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        final String id = TdEvents.activeEventId(level);
        final BlockPos target = TdEvents.activeTarget(level);
        // Only mobs tagged with the TD kind and the current event id are collected, so mobs from
        // other events drop normally.
        if (id == null || target == null || !EventMobs.has(mob, EventMobs.Kind.TD, id)) {
            return;
        }
        final TargetBlockEntity be = TdTargets.get(level, target);
        // A missing or removed target entity leaves the drop list as it is.
        if (be == null || be.isRemoved()) {
            return; // 目標ブロックが無いときは地面に落とす
        }
        collect(be.storage(), event.getDrops().iterator());
    }

    private TdLootCollector() {
    }
}
