/*
 * Extends the cave sheet block with a three-level glow property whose default is NONE, with facing
 * defaulting to NORTH. emission turns the glow level into a number from 0 to 2 for other code to
 * read.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class LeyRootBlock extends CaveSheetBlock {

    public static final EnumProperty<Glow> GLOW = EnumProperty.m_61587_("glow", Glow.class);

    public LeyRootBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH).m_61124_(GLOW, Glow.NONE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent adds FACING here; without this call the default state above could not set
        // FACING.
        super.m_7926_(builder);
        builder.m_61104_(GLOW);
    }

    public static int emission(BlockState state) {
        // The switch expression covers every constant, so adding a Glow value will not compile
        // until it is given a number here.
        return switch (state.m_61143_(GLOW)) {
            case NONE -> 0;
            case FAR -> 1;
            case NEAR -> 2;
        };
    }

    public enum Glow implements StringRepresentable {
        NONE("none"),
        FAR("far"),
        NEAR("near");

        private final String name;
        Glow(String name) { this.name = name; }
        public String m_7912_() { return this.name; }
    }
}
