/*
 * A wall growth block whose hitbox depends on a Shape fixed when the block is built and on the
 * f_54117_ direction held in each state, plus a visual FORM value from 0 to 2. The flush and
 * hanging factories choose the Shape. m_5940_ picks FLUSH_SHAPES or HANGING_SHAPES by that Shape
 * and then indexes the array by direction, so both arrays must keep the north, south, west, east
 * order.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 墙面生长物的形态，方向仅取南北东西。
 * - FLUSH 贴状：贴墙平行放置的薄片。
 * - HANGING 悬挂：靠在一侧、下端留出空隙的厚块。
 * FORM：视觉变体 0..2。
 */
public class WallFormGrowthBlock extends CorruptedWallGrowthBlock {

    /** 视觉变体 0..2。 */
    public static final IntegerProperty FORM =
            IntegerProperty.m_61631_("form", 0, 2);

    public enum Shape { FLUSH, HANGING }

    // [北,南,西,东] = 朝该面靠 / 从该面伸出
    private static final VoxelShape[] FLUSH_SHAPES = {
            Block.m_49796_(0, 0, 15, 16, 16, 16),
            Block.m_49796_(0, 0, 0, 16, 16, 1),
            Block.m_49796_(15, 0, 0, 16, 16, 16),
            Block.m_49796_(0, 0, 0, 1, 16, 16)
    };
    // 悬挂形状：厚 6，y 从 2 到 16，贴在方块一侧。
    private static final VoxelShape[] HANGING_SHAPES = {
            Block.m_49796_(0, 2, 10, 16, 16, 16), // 北
            Block.m_49796_(0, 2, 0,  16, 16, 6),  // 南
            Block.m_49796_(10, 2, 0, 16, 16, 16), // 西
            Block.m_49796_(0, 2, 0,  6, 16, 16)   // 东
    };

    /**
     * Set once by the constructor and not part of the state, so one block instance never switches
     * between FLUSH and HANGING.
     */
    private final Shape shape;

    public WallFormGrowthBlock(Shape shape, BlockBehaviour.Properties props) {
        super(props);
        this.shape = shape;
        // Default state faces NORTH with FORM 0; both properties exist because m_7926_ below adds
        // them.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(FORM, 0));
    }

    public static WallFormGrowthBlock flush(BlockBehaviour.Properties props)   { return new WallFormGrowthBlock(Shape.FLUSH, props); }
    public static WallFormGrowthBlock hanging(BlockBehaviour.Properties props) { return new WallFormGrowthBlock(Shape.HANGING, props); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter g, BlockPos pos, CollisionContext ctx) {
        VoxelShape[] shapes = (this.shape == Shape.FLUSH) ? FLUSH_SHAPES : HANGING_SHAPES;
        // Example: a HANGING block facing WEST returns HANGING_SHAPES[2], a slab 6 thick from x 10
        // to 16 and y 2 to 16. Any other direction, NORTH included, falls to index 0.
        return switch (state.m_61143_(f_54117_)) {
            case SOUTH -> shapes[1];
            case WEST -> shapes[2];
            case EAST -> shapes[3];
            default -> shapes[0];
        };
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // The superclass method is not called, so the states hold exactly f_54117_ and FORM.
        b.m_61104_(f_54117_, FORM);
    }
}
