/*
 * Opens a PoweredArmorTableMenu on empty-handed use; with no block entity behind it, the table
 * itself stores nothing.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.menu.PoweredArmorTableMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The powered armour table: no block entity; use opens a {@link PoweredArmorTableMenu} tied to this table. */
public class PoweredArmorTableBlock extends Block {

    public PoweredArmorTableBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.isClientSide()) {
            // The client succeeds at once and leaves the menu to the server.
            return InteractionResult.SUCCESS;
        }
        // ContainerLevelAccess ties the menu to this table's level and position, and the block's
        // own name titles the screen.
        player.openMenu(new SimpleMenuProvider((id, inventory, p) ->
                new PoweredArmorTableMenu(id, inventory, ContainerLevelAccess.create(level, pos)), getName()));
        return InteractionResult.CONSUME;
    }
}
