/*
 * Defines a slim stake block that owns a LeyStakeBlockEntity and carries a POWERED property
 * written by that entity. The block supplies the entity, a ticker that exists only on the server,
 * and a right-click that shows the entity's status to the player. All timed work runs in the
 * entity's serverTick.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.registry.ModPushBack;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * 地脈の杭。エネルギーを蓄えた {@link LeyStakeBlockEntity} を持ち、電気が残っている間（{@link #POWERED}）
 * 周りの侵食を押し返す。右クリックで状態を知らせる。
 */
public class LeyStakeBlock extends BaseEntityBlock {

    /** 杭にエネルギーがあるか。ブロックエンティティが書く */
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    /** 地面に立つ細い杭 */
    private static final VoxelShape SHAPE = m_49796_(5, 0, 5, 11, 16, 11);

    public LeyStakeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new stake starts unpowered until its block entity sets the property.
        m_49959_(m_49965_().m_61090_().m_61124_(POWERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(POWERED);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // BaseEntityBlock renders nothing by default, so MODEL is needed for the stake to show.
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every state uses the same 6 by 6 full-height pillar.
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LeyStakeBlockEntity(pos, state);
    }

    /**
     * The ticker is returned only when type matches the stake's registered block entity type.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server drains and reports the stake.
        return level.f_46443_ ? null : m_152132_(type, ModPushBack.LEY_STAKE_BE.get(),
                (lv, pos, st, be) -> LeyStakeBlockEntity.serverTick(lv, pos, st, be));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The off hand passes, so the message is shown once per click.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The status appears in the action bar, and only when the entity at pos is a stake.
        if (level instanceof ServerLevel sl && level.m_7702_(pos) instanceof LeyStakeBlockEntity be) {
            player.m_5661_(be.info(sl), true);
        }
        // Success on the client and consume on the server, so the arm swings once.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
