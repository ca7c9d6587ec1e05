// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.BlockSetType (plain host stand-in, not the real class).
package net.minecraft.world.level.block.state.properties;

import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public record BlockSetType(String name, boolean canOpenByHand, boolean canButtonBeActivatedByArrows) {

    public static final BlockSetType IRON = new BlockSetType("iron", false, false);
    public static final BlockSetType GOLD = new BlockSetType("gold", false, false);
    public static final BlockSetType OAK = new BlockSetType("oak", true, true);
    public static final BlockSetType f_271198_ = OAK;
    /**
     * values() streams only these three. The game registers a set type for each wood and metal
     * kind, so a loop over it sees far more entries there.
     */
    private static final java.util.List<BlockSetType> VALUES = java.util.List.of(IRON, GOLD, OAK);

    public boolean f_278463_() { return canOpenByHand; }

    public static java.util.stream.Stream<BlockSetType> values() { return VALUES.stream(); }
}
