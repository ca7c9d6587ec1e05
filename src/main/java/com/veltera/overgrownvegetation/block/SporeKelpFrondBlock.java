package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

/**
 * A spore kelp frond: a {@link SigillariaFringeBlock} that lives in water. FACING points back at
 * the stalk, or up at the frond it hangs from. It always holds a water source, so a frond that
 * loses its anchor turns back into water.
 */
public class SporeKelpFrondBlock extends SigillariaFringeBlock implements LiquidBlockContainer {

    public SporeKelpFrondBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        FluidState fluid = context.m_43725_().m_6425_(context.m_8083_());
        // Only a water source takes a frond.
        if (!fluid.m_192917_(Fluids.f_76193_) || !fluid.m_76170_()) return null;
        return super.m_5573_(context);
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        return Fluids.f_76193_.m_76068_(false);
    }

    @Override
    public boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return false;
    }

    @Override
    public boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        return false;
    }
}
