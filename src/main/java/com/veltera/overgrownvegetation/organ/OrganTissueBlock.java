/*
 * Base organ tissue: a block whose state holds only the withered flag, which starts false for
 * every new instance.
 */
package com.veltera.overgrownvegetation.organ;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * 器官の組織ブロック。生きているか枯れたか（{@link #WITHERED}）だけを持つ。
 * 枯れると見た目と光が変わる。袋や膜などはこれを継いで振る舞いを足す。
 */
public class OrganTissueBlock extends Block {

    /** 器官が枯れたか。 */
    public static final BooleanProperty WITHERED = BooleanProperty.m_61465_("withered");

    public OrganTissueBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New tissue is alive.
        m_49959_(m_49966_().m_61124_(WITHERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // No parent properties are added here, so subclasses that add their own, like the rib,
        // must call this first or lose the withered flag.
        builder.m_61104_(WITHERED);
    }
}
