package com.veltera.overgrownvegetation.block;

import com.mojang.serialization.MapCodec;
import com.veltera.overgrownvegetation.defense.RepellentLamps;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The repellent lamp. While bare it keeps swarms away and is listed in {@link RepellentLamps};
 * once spores settle on it (COVERED) it goes dim and stops counting. Sieges never break a lamp,
 * they only cover it.
 */
public class RepellentLampBlock extends BaseEntityBlock {

    public static final MapCodec<RepellentLampBlock> CODEC = simpleCodec(RepellentLampBlock::new);

    /** Whether spores cover the lamp. A covered lamp is inactive. */
    public static final BooleanProperty COVERED = BooleanProperty.create("covered");

    /** A lantern-sized lamp standing on the block below. */
    private static final VoxelShape SHAPE = Block.box(5.0D, 0.0D, 5.0D, 11.0D, 9.0D, 11.0D);

    public RepellentLampBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(COVERED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(COVERED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The plain lamp keeps no block entity; subclasses may. */
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    /** An active lamp is a lamp that is not covered. */
    public static boolean isActive(BlockState state) {
        return state.getBlock() instanceof RepellentLampBlock && !state.getValue(COVERED);
    }

    /**
     * Covers or uncovers the lamp at {@code pos}, whose current state is {@code state}. The lamp
     * leaves the registry when covered and rejoins it when bared.
     */
    public void setCovered(Level level, BlockPos pos, BlockState state, boolean covered) {
        if (state.getValue(COVERED) != covered) {
            level.setBlock(pos, state.setValue(COVERED, covered), Block.UPDATE_ALL);
        }
        // The registry lives on the server only.
        if (!level.isClientSide()) {
            if (covered) {
                RepellentLamps.unregister(level, pos);
            } else {
                RepellentLamps.register(level, pos);
            }
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        // A new lamp that is bare starts repelling; a COVERED change goes through setCovered.
        if (!level.isClientSide() && !oldState.is(state.getBlock()) && isActive(state)) {
            RepellentLamps.register(level, pos);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a change to another block takes the lamp off the registry.
        if (!level.isClientSide() && !state.is(newState.getBlock())) {
            RepellentLamps.unregister(level, pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
