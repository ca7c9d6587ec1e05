/*
 * Makes a face-attached vein block that uses the tissue's own withered property object, so one
 * flag serves veins and tissue alike. Its state is the parent's per-face flags plus that flag, and
 * the default is alive.
 */
package com.veltera.overgrownvegetation.organ;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.MultifaceSpreader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * 器官の脈。面に貼りつく薄い筋（面ごとの有無は多面ブロックの性質）で、
 * 組織と同じく枯れ（{@link OrganTissueBlock#WITHERED}）を持つ。枯れると消灯する。
 */
public class OrganVeinBlock extends MultifaceBlock {

    /** One spreader per block instance, handed out by m_213612_. */
    private final MultifaceSpreader spreader = new MultifaceSpreader(this);

    public OrganVeinBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Only the withered flag is set on the default state; the face flags keep whatever the
        // parent's default gives them.
        m_49959_(m_49966_().m_61124_(OrganTissueBlock.WITHERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The face properties come from the parent.
        super.m_7926_(builder);
        builder.m_61104_(OrganTissueBlock.WITHERED);
    }

    @Override
    public MultifaceSpreader m_213612_() {
        return this.spreader;
    }
}
