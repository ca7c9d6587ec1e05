// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.FallingBlockEntity (plain host stand-in, not the real class).
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A block that falls: it leaves its place, drops with gravity and is set down where it lands, if the place is free. */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.SAND.defaultBlockState();

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    /** Lifts the block at pos out of the level (leaving its fluid) and lets it fall. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(EntityType.FALLING_BLOCK, level);
        e.blockState = state;
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        level.addFreshEntity(e);
        return e;
    }

    public BlockState getBlockState() { return blockState; }

    @Override public void m_8119_() {
        super.m_8119_();
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (level().isClientSide()) return;
        BlockPos at = blockPosition();
        if (onGround()) {
            discard();
            BlockState there = level().getBlockState(at);
            if (there.isAir() || there.canBeReplaced()) level().setBlock(at, blockState, Block.UPDATE_ALL);
        } else if (at.getY() < level().getMinBuildHeight() || f_19797_ > 600) {
            discard();
        }
    }
}
