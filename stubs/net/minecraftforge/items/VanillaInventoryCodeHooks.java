// Stand-in for Forge 1.20.1's net.minecraftforge.items.VanillaInventoryCodeHooks (plain host stand-in, not the real class).
package net.minecraftforge.items;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/** What hoppers and droppers use to find an item handler at a position. */
public class VanillaInventoryCodeHooks {
    public static Optional<Pair<IItemHandler, Object>> getItemHandler(Level worldIn, double x, double y, double z, Direction side) {
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        BlockEntity be = worldIn.m_7702_(pos);
        if (be == null) return Optional.empty();
        return be.getCapability(ForgeCapabilities.ITEM_HANDLER, side).map(handler -> ImmutablePair.of(handler, (Object) be));
    }
}
