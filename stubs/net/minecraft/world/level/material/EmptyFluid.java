// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.EmptyFluid (plain host stand-in, not the real class).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class EmptyFluid extends Fluid {
    @Override protected boolean isEmpty() { return true; }
    @Override public boolean isSource(FluidState state) { return false; }
    @Override public int getAmount(FluidState state) { return 0; }
    @Override public BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }
    @Override public float getOwnHeight(FluidState state) { return 0.0F; }
    @Override public int getTickDelay(LevelReader level) { return 0; }
    @Override public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) { return Vec3.ZERO; }
}
