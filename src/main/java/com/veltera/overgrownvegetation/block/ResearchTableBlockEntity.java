/*
 * Supplies the research table's title and menu as a MenuProvider. Each time a menu is opened,
 * createMenu builds a ResearchTableMenu tied to this block's level and position, and sizes it for
 * the opening player.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.menu.ResearchTableMenu;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.research.ResearchLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ResearchTableBlockEntity extends BlockEntity implements MenuProvider {
    public ResearchTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RESEARCH_TABLE.get(), pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.overgrown_vegetation.research_table");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inv, Player player) {
        // ContainerLevelAccess binds the menu to this block's position.
        // ResearchLogic.analyzeSlotCount(player) is evaluated on each opening, so two players can
        // get menus with different numbers of analyze slots.
        return new ResearchTableMenu(containerId, inv, ContainerLevelAccess.create(level, worldPosition),
                ResearchLogic.analyzeSlotCount(player));
    }
}
