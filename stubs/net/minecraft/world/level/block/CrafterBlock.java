// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CrafterBlock (plain host stand-in, not the real class).
package net.minecraft.world.level.block;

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

/**
 * Registers no state properties in this stub, unlike Minecraft, whose crafter keeps its
 * orientation and triggered and crafting flags in the block state.
 */
public class CrafterBlock extends BaseEntityBlock {
    public CrafterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The crafting recipe the items of the crafter's grid make, if any (none without a server's recipes). */
    public static java.util.Optional<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.CraftingRecipe>> getPotentialResults(Level level, net.minecraft.world.item.crafting.CraftingInput input) {
        net.minecraft.world.item.crafting.RecipeManager recipes = level.getRecipeManager();
        return recipes == null ? java.util.Optional.empty() : recipes.getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, level);
    }
}
