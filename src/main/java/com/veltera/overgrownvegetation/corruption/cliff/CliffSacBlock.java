package com.veltera.overgrownvegetation.corruption.cliff;

import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Cliff Sac organ. Breaking or blowing it up opens a {@link CliffSacFog}
 * spore cloud. With the {@code chain} switch on (default off), adjacent sacs
 * are removed and burst as well.
 */
public class CliffSacBlock extends Block {

    public CliffSacBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // The burst happens regardless of the breaking player's game mode.
        if (level instanceof ServerLevel sl) {
            // The cloud opens before the block's own destroy handling runs.
            burst(sl, pos);
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_7592_(Level level, BlockPos pos, Explosion explosion) {
        if (level instanceof ServerLevel sl) {
            burst(sl, pos);
        }
        super.m_7592_(level, pos, explosion);
    }

    /**
     * Open the dispersal cloud at this sac, and — only if the {@code chain}
     * switch is on — remove and burst every adjacent sac in turn.
     */
    public static void burst(ServerLevel level, BlockPos origin) {
        // The cloud at the origin always opens, whether or not chaining is on.
        CliffSacFog.start(level, origin);
        if (!DesignData.cliff().burst.chain) {
            return;                                       // one sac, contained
        }

        Direction[] dirs = Direction.values();
        // Only the six face neighbours are checked, so the chain spreads through face-touching
        // sacs only.
        for (Direction d : dirs) {
            BlockPos n = origin.m_121945_(d);
            // The block type is checked before removal, so only sacs are removed. Each one is
            // removed before its own burst recurses outward.
            if (level.m_8055_(n).m_60734_() instanceof CliffSacBlock) {
                level.m_46961_(n, false);
                burst(level, n);                          // the neighbour opens its own cloud and chains on
            }
        }
    }
}
