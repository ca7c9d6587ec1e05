package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModG1;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The dormant corpse of an infested animal, drawn with its block model. Its
 * {@link CorruptedCorpseBlockEntity} emits spores, seeds corruption and lets the mob rise; the
 * Geo species use {@link GeoCorruptedCorpseBlock}, which only hides the block model.
 */
public class CorruptedCorpseBlock extends BaseEntityBlock {

    public CorruptedCorpseBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new CorruptedCorpseBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The corpse ages on the server only.
        if (level.m_5776_()) return null;
        return m_152132_(type, ModG1.CORRUPTED_CORPSE.get(), CorruptedCorpseBlockEntity::serverTick);
    }
}
