/*
 * Shared constants and static helpers for overgrown glow-berry vines: the BERRIES property, a box
 * shape, harvesting and light emission. use drops one OVERGROWN_GLOWBERRY and clears the flag,
 * while emission turns the same flag into a light level.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModItems;

import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface OvergrownGlowVines {
    BooleanProperty BERRIES = BlockStateProperties.f_155977_;
    /**
     * A box from (1,0,1) to (15,16,15), narrower than a full block on two axes.
     */
    VoxelShape SHAPE = Block.m_49796_(1.0D, 0.0D, 1.0D, 15.0D, 16.0D, 15.0D);

    static InteractionResult use(@Nullable Entity player, BlockState state, Level level, BlockPos pos) {
        if (state.m_61143_(BERRIES)) {
            Block.m_49840_(level, pos, new ItemStack(ModItems.OVERGROWN_GLOWBERRY.get(), 1));
            float pitch = Mth.m_216283_(level.f_46441_, 0.8F, 1.2F);
            level.m_5594_(null, pos, SoundEvents.f_144088_, SoundSource.BLOCKS, 1.0F, pitch);
            BlockState withoutBerries = state.m_61124_(BERRIES, false);
            level.m_7731_(pos, withoutBerries, 2);
            // The game event carries the berry-less state, so listeners see the vine as it is
            // after picking.
            level.m_220407_(GameEvent.f_157792_, pos, GameEvent.Context.m_223719_(player, withoutBerries));
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // Without berries nothing is dropped or changed, and PASS lets the interaction go on
        // elsewhere.
        return InteractionResult.PASS;
    }

    static boolean hasGlowBerries(BlockState state) {
        // Checks that the property exists first, so a state without it gives false instead of
        // reaching the lookup.
        return state.m_61138_(BERRIES) && state.m_61143_(BERRIES);
    }

    static ToIntFunction<BlockState> emission(int lightLevel) {
        // For example, emission(14) gives 14 with berries and 0 without.
        return state -> state.m_61143_(BlockStateProperties.f_155977_) ? lightLevel : 0;
    }
}
