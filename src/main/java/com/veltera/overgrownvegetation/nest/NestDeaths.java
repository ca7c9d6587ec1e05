/*
 * Forge event handler that moves a server player's drops into a nest's storage pods when the
 * player dies inside a recorded nest. It finds the nest through NestData and the pods through
 * NestPods.find, then inserts each dropped stack with NestPods.insert. Only what did not fit stays
 * on the ground.
 */
package com.veltera.overgrownvegetation.nest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

/**
 * 巣の中でプレイヤーが死んだら、落とす持ち物を巣の貯蔵ポッドへ移す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NestDeaths {
    /** 巣の原点からの水平半径。 */
    private static final double NEST_RADIUS = 96.0;
    /** 貯蔵ポッドを探す範囲。 */
    private static final double POD_SEARCH = 128;

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        NestData.Nest nest = insideNest(level, player.blockPosition());
        if (nest == null) return;

        List<BlockPos> pods = NestPods.find(level, nest);
        if (pods.isEmpty()) return;

        Collection<ItemEntity> drops = event.getDrops();
        List<ItemEntity> left = new ArrayList<>();   // 入りきらなかったもの（満杯）
        int moved = 0;
        for (ItemEntity entity : drops) {
            ItemStack rest = NestPods.insert(level, pods, entity.getItem());
            // A stack that went in completely is counted and left out of the new drop list.
            if (rest.isEmpty()) {
                moved++;
                continue;
            }
            // A partly stored stack is kept with only the remainder.
            entity.setItem(rest);
            left.add(entity);
        }
        // If no stack went in completely, the drop list is left as it is. The message counts whole
        // stacks moved, not items.
        if (moved == 0) return;
        drops.clear();
        drops.addAll(left);

        player.sendSystemMessage(Component.translatable(
                "message.overgrown_vegetation.nest.items_taken", moved));
    }

    /** 最寄りの巣の原点より上でなく、水平に NEST_RADIUS 以内ならその巣を返す。 */
    private static NestData.Nest insideNest(ServerLevel level, BlockPos pos) {
        // Only the single nearest nest, by 3D distance, is tested; if the player is outside it, no
        // other nest is tried.
        NestData.Nest nest = NestData.get(level).nearest(pos);
        if (nest == null) return null;
        // The player must be at or below origin height: with the origin at y 30, y 30 passes and y
        // 31 does not.
        if (pos.getY() > nest.origin().getY()) return null;
        double dx = pos.getX() - nest.origin().getX();
        double dz = pos.getZ() - nest.origin().getZ();
        return dx * dx + dz * dz <= NEST_RADIUS * NEST_RADIUS ? nest : null;
    }

    private NestDeaths() {}
}
