/*
 * Builds block properties from an existing block, either as a plain copy or as a fuller copy that
 * also takes over several state-dependent callbacks.
 */
package com.veltera.overgrownvegetation.port.world;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class OvBlockProps {
    private OvBlockProps() {}

    public static BlockBehaviour.Properties ofFullCopy(final BlockBehaviour block) {
        // Base copy; when the source is not a Block, only this copy is returned.
        final BlockBehaviour.Properties prop = BlockBehaviour.Properties.m_60926_(block);

        // One property is taken from the block, and each of five state callbacks is replaced by a
        // lambda that ignores the queried state and evaluates the source block's default state at
        // the same getter and position.
        if(block instanceof Block clz) {
            prop.m_60967_(clz.m_49964_());
            prop.m_60924_((state, getter, pos) -> clz.m_49966_().m_60796_(getter, pos));
            prop.m_60922_((state, getter, pos, type) -> clz.m_49966_().m_60643_(getter, pos, type));
            prop.m_60982_((state, getter, pos) -> clz.m_49966_().m_60835_(getter, pos));
            prop.m_60960_((state, getter, pos) -> clz.m_49966_().m_60828_(getter, pos));
            prop.m_60971_((state, getter, pos) -> clz.m_49966_().m_60831_(getter, pos));
        }

        return prop;
    }

    /**
     * Same base copy as ofFullCopy, without the callback overrides.
     */
    public static BlockBehaviour.Properties ofLegacyCopy(final BlockBehaviour block) {
        return BlockBehaviour.Properties.m_60926_(block);
    }
}
