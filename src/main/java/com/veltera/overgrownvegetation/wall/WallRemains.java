/*
 * Handles a player's death to the creeping wall by placing a remains block that holds their
 * inventory, then killing them. consume asks findSpot for a position, fills the remains block
 * entity and applies the kill. It returns the block position, or null when no block could be
 * placed.
 */
package com.veltera.overgrownvegetation.wall;

import com.veltera.overgrownvegetation.block.WallRemainsBlockEntity;
import com.veltera.overgrownvegetation.registry.ModCreepingWall;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 死んだプレイヤーの持ち物を納める遺骸ブロックを置く。
 */
public final class WallRemains {

    private WallRemains() {
    }

    @Nullable
    public static BlockPos consume(ServerLevel level, ServerPlayer player) {
        // A null spot still kills the player, but the inventory is left untouched.
        BlockPos pos = findSpot(level, player.m_20183_());
        if (pos != null) {
            level.m_7731_(pos, ModCreepingWall.WALL_REMAINS.get().m_49966_(), 3);
            // If the placed block did not produce the expected block entity, the items stay with
            // the player and null is returned.
            if (level.m_7702_(pos) instanceof WallRemainsBlockEntity remains) {
                remains.setOwnerName(player.m_36316_().getName());
                Inventory inv = player.m_150109_();
                for (int i = 0; i < inv.m_6643_(); i++) {
                    ItemStack stack = inv.m_8020_(i);
                    if (stack.m_41619_()) {
                        continue;
                    }
                    // Each slot is emptied before its stack is stored, so the stack exists in only
                    // one place.
                    inv.m_6836_(i, ItemStack.f_41583_);
                    // Stacks with the curse of vanishing are cleared but neither stored nor
                    // dropped; a stack the remains refuses is thrown into the world instead.
                    if (!EnchantmentHelper.m_44924_(stack) && !remains.add(stack)) {
                        player.m_7197_(stack, true, false);
                    }
                }
            } else {
                pos = null;
            }
        }

        // Maximum damage from the wall's damage source; if the player somehow survives it, health
        // is forced to zero and death is triggered with the same source.
        player.m_6469_(ModCreepingWall.creepingWall(level), Float.MAX_VALUE);
        if (player.m_6084_()) {
            player.m_21153_(0.0f);
            player.m_6667_(ModCreepingWall.creepingWall(level));
        }
        return pos;
    }

    @Nullable
    static BlockPos findSpot(ServerLevel level, BlockPos death) {
        if (fits(level, death)) {
            return death;
        }
        for (int y : new int[]{1, -1, 2, -2}) {
            if (fits(level, death.m_6630_(y))) {
                return death.m_6630_(y);
            }
        }
        for (BlockPos pos : BlockPos.m_121925_(death, 2, 2, 2)) {
            if (fits(level, pos)) {
                // The iterator reuses a single mutable position, so the match is copied before it
                // is returned.
                return pos.m_7949_();
            }
        }
        BlockState state = level.m_8055_(death);
        // A negative destroy speed marks an unbreakable block, which is never overwritten.
        return state.m_60800_(level, death) >= 0.0f && !state.m_155947_() ? death : null;
    }

    private static boolean fits(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // A spot fits when it is inside the world bounds, air or replaceable, and holds no block
        // entity that placing the remains would wipe out.
        return level.m_46739_(pos) && (state.m_60795_() || state.m_247087_()) && !state.m_155947_();
    }
}
