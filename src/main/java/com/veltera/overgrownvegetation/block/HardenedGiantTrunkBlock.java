/*
 * Trunk block whose break progress is zero unless the player's held item passes m_41735_ for this
 * state.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** 固い巨大幹: 適正ツールでしか掘れない。 */
public class HardenedGiantTrunkBlock extends Block {
    public HardenedGiantTrunkBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** 手持ちが適正ツールでなければ0(採掘不可)。適正ツールなら通常の採掘速度。 */
    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // A result of 0 leaves a player without a matching tool unable to make progress; with one,
        // the inherited calculation applies unchanged.
        if (!player.m_21205_().m_41735_(state)) {
            return 0.0F;
        }
        return super.m_5880_(state, player, level, pos);
    }
}
