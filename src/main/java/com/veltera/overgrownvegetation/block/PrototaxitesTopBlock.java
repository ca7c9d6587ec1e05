/*
 * One class serves both variants: the cap flag is fixed in the constructor and picks between two
 * static shapes that every instance shares.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The top of a prototaxites: either a small knob or a flat cap, each with its own shape. */
public class PrototaxitesTopBlock extends Block {
    /**
     * The knob is a 12×6×12 base inset two pixels from each side, topped by an 8×3×8 block that
     * reaches y 9, with both joined into one shape.
     */
    private static final VoxelShape KNOB_SHAPE = Shapes.m_83110_(
            m_49796_(2, 0, 2, 14, 6, 14),
            m_49796_(4, 6, 4, 12, 9, 12));
    /**
     * The cap is a full-width slab four pixels high.
     */
    private static final VoxelShape CAP_SHAPE = m_49796_(0, 0, 0, 16, 4, 16);

    private final boolean cap;

    public PrototaxitesTopBlock(BlockBehaviour.Properties props, boolean cap) {
        super(props);
        this.cap = cap;
    }

    public boolean isCap() {
        return cap;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the flag decides, so every state and position of a given block gets the same shape.
        return cap ? CAP_SHAPE : KNOB_SHAPE;
    }
}
