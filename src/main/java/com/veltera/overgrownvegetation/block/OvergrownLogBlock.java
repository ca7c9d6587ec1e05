/*
 * A pillar block with two extra state properties: a skirt flag and a hollow side that is either
 * NONE or one of the four horizontal directions. The constructor clears both in the default state,
 * and the state builder registers them next to the axis from the superclass. The Rotation override
 * turns the hollow's side. The random client callback passes hollow logs to HollowDwellers
 * together with their open side.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.client.atmosphere.HollowDwellers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class OvergrownLogBlock extends RotatedPillarBlock {
    public static final BooleanProperty SKIRT = BooleanProperty.m_61465_("skirt");
    public static final EnumProperty<Hollow> HOLLOW = EnumProperty.m_61587_("hollow", Hollow.class);

    /**
     * NONE carries a null facing and the other four carry their matching Direction; the name
     * string is what m_7912_ returns for the property value.
     */
    public enum Hollow implements StringRepresentable {
        NONE("none", null),
        NORTH("north", Direction.NORTH),
        SOUTH("south", Direction.SOUTH),
        WEST("west", Direction.WEST),
        EAST("east", Direction.EAST);

        private final String name;
        private final Direction facing;

        Hollow(String name, Direction facing) {
            this.name = name;
            this.facing = facing;
        }

        /** The open side, or null when solid. */
        public Direction facing() {
            return facing;
        }

        /**
         * Maps a direction back to its constant, and UP and DOWN fall to NONE rather than failing.
         */
        public static Hollow of(Direction d) {
            return switch (d) {
                case NORTH -> NORTH;
                case SOUTH -> SOUTH;
                case WEST -> WEST;
                case EAST -> EAST;
                default -> NONE;
            };
        }

        @Override
        public String m_7912_() {
            return name;
        }
    }

    public OvergrownLogBlock(BlockBehaviour.Properties props) {
        super(props);
        // Both new properties start empty, while the axis keeps whatever the superclass put in the
        // default state.
        m_49959_(m_49966_()
                .m_61124_(SKIRT, false)
                .m_61124_(HOLLOW, Hollow.NONE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        super.m_7926_(b);
        // Calling super first keeps the axis property; the constructor's m_61124_ calls only work
        // on properties registered here.
        b.m_61104_(SKIRT, HOLLOW);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // the open side of the hollow turns with the block
        var rotated = super.m_6843_(state, rotation);
        var hollow = state.m_61143_(HOLLOW);
        // NONE is skipped because its null facing cannot go through the rotation; for example,
        // EAST under a clockwise quarter turn comes back through of as SOUTH.
        return hollow == Hollow.NONE
                ? rotated
                : rotated.m_61124_(HOLLOW, Hollow.of(rotation.m_55954_(hollow.facing())));
    }

    /** Client-side ambience: something stirs in the hollow. */
    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        var hollow = state.m_61143_(HOLLOW);
        // Past the NONE check facing() is never null, so HollowDwellers always receives a side.
        if (hollow != Hollow.NONE && level.f_46443_)
            HollowDwellers.near(level, pos, hollow.facing(), random);
    }
}
