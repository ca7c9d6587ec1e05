/*
 * Supplies a capability value for one block from its level, position, state, optional block entity
 * and context; OvCaps tries these providers before block-entity providers.
 */
package com.veltera.overgrownvegetation.port.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** {@code BlockCapability} の供給側契約。{@code OvCaps.addBlock} に渡す。 */
@FunctionalInterface
public interface IBlockCapabilityProvider<T, C> {

    @Nullable
    T getCapability(Level level, BlockPos pos, BlockState state,
                    @Nullable BlockEntity blockEntity, C context);
}
