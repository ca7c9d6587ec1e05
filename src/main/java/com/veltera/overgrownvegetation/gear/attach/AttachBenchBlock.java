/*
 * Opens the attachment bench menu when the block is used. The block builds a menu provider tied to
 * its own level and position, and the use handler gives that provider to the player on the server
 * only.
 */
package com.veltera.overgrownvegetation.gear.attach;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** 附件工作台：右键打开 {@link AttachBenchMenu}，在防具上装卸附件。 */
public class AttachBenchBlock extends Block {

    /**
     * Translatable key for the menu title, so the shown text comes from the language files.
     */
    private static final Component TITLE = Component.m_237115_("container.overgrown_vegetation.attachment_bench");

    public AttachBenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) {
        // The menu keeps the bench position, so it closes once the player walks away or the bench
        // is broken.
        return new SimpleMenuProvider((id, inv, player) -> new AttachBenchMenu(id, inv, ContainerLevelAccess.m_39289_(level, pos)), TITLE);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client only swings; the server opens the menu.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // m_60750_ asks the state for its menu provider, which resolves to m_7246_ above, so the
        // menu opened is the one built there.
        player.m_5893_(state.m_60750_(level, pos));
        // CONSUME marks the click as handled on the server without a second arm swing.
        return InteractionResult.CONSUME;
    }
}
