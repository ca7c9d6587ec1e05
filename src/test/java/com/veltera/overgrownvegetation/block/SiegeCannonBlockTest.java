/*
 * Places a siege cannon the way a player would, by setting its block and then calling setPlacedBy,
 * and follows it through one ordered run. It checks four things in turn. Every template offset but
 * the core must hold a structure part that points back to the core, and the barrel azimuth must
 * follow the placer's yaw. Powering the block below must fire one shell on the rising edge, and
 * the server tick must count the reload down with a second edge firing nothing. A use by a player
 * whose m_6144_ answers true must open SiegeCannonMenu. The steps depend on their order, because
 * shell count and reload state carry over from one to the next.
 */
package com.veltera.overgrownvegetation.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.menu.SiegeCannonMenu;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.siege.ShellTracker;
import com.veltera.overgrownvegetation.siege.SiegeCannonGeometry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The siege cannon as a player places it: its structure parts stand, and a redstone pulse fires a loaded shell once per reload, and a sneak-use opens its loading menu. */
class SiegeCannonBlockTest {

    /** A power source for the pulse: full signal towards every side. */
    private static final Block POWER = new Block(BlockBehaviour.Properties.of()) {
        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            // 15 is full redstone strength, given on every side, so the cannon sees it whichever
            // direction it queries.
            return 15;
        }
    };

    @Test
    void aPlacedCannonStandsInItsPartsAndARisingEdgeFiresOncePerReload() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos pos = new BlockPos(-20, -58, 65);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "gunner"));
        player.setYRot(90.0F);
        BlockState state = ModBlocks.SIEGE_CANNON.get().defaultBlockState();
        level.setBlock(pos, state, Block.UPDATE_ALL);
        // setPlacedBy is called by hand after setBlock, as item placement would call it, with the
        // player's yaw of 90 that the azimuth check reads back.
        state.getBlock().setPlacedBy(level, pos, state, player, new ItemStack(ModItems.SIEGE_CANNON_ITEM.get()));

        for (BlockPos offset : SiegeCannonGeometry.template()) {
            // The zero offset is the cannon's own core block, which is not a part.
            if (!offset.equals(BlockPos.ZERO)) {
                BlockState part = level.getBlockState(pos.offset(offset));
                assertTrue(part.is(ModBlocks.SIEGE_STRUCTURE_PART.get()), "a part at " + offset);
                assertEquals(pos, SiegeStructurePartBlock.corePos(part, pos.offset(offset)));
            }
        }
        SiegeCannonBlockEntity cannon = (SiegeCannonBlockEntity) level.getBlockEntity(pos);
        // The 0.05 tolerance allows for rounding between the azimuth worked out from the yaw and
        // the one the block entity stored.
        assertEquals(SiegeCannonGeometry.azimuthFromYaw(90.0F), cannon.azimuth(), 0.05, "the barrel points where the placer looks");

        cannon.setItem(SiegeCannonBlockEntity.SLOT_SHELL, new ItemStack(ModItems.SIEGE_SHELL.get(), 2));
        cannon.setItem(SiegeCannonBlockEntity.SLOT_POWDER, new ItemStack(Items.GUNPOWDER, 16));
        // Shells this level already tracks are counted first, so only the increase of one is
        // asserted.
        int inFlight = ShellTracker.get(level).shells().size();
        BlockPos below = pos.below();
        // Keeps the original block under the cannon. Putting it back drops the signal for the next
        // edge and leaves the level as it was found.
        BlockState ground = level.getBlockState(below);

        // Replacing the ground with the power block gives the rising edge. Of the two shells
        // loaded, one is fired, leaving a count of 1.
        level.setBlock(below, POWER.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(inFlight + 1, ShellTracker.get(level).shells().size(), "the rising edge fired a shell");
        assertEquals(1, cannon.getItem(SiegeCannonBlockEntity.SLOT_SHELL).getCount());
        int reload = cannon.reloadTicks();
        level.getServer().tickServer(() -> true);
        // One tickServer call must lower the countdown by exactly one, so the test takes
        // reloadTicks to be above zero right after a shot.
        assertEquals(reload - 1, cannon.reloadTicks(), "the server ticker counts the reload down");

        level.setBlock(below, ground, Block.UPDATE_ALL);
        // Power goes off and then on again, giving a fresh rising edge while the reload is still
        // counting.
        level.setBlock(below, POWER.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(1, cannon.getItem(SiegeCannonBlockEntity.SLOT_SHELL).getCount(), "no second shot while reloading");
        // Drops the signal again before the menu check.
        level.setBlock(below, ground, Block.UPDATE_ALL);

        // An anonymous player whose m_6144_ always returns true. The assertion's message calls the
        // use it makes a sneak-use.
        ServerPlayer loader = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "loader")) {
            @Override
            public boolean m_6144_() {
                return true;
            }
        };
        // Uses the same top-face centre hit as the workshop menu tests.
        state.use(level, loader, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        assertInstanceOf(SiegeCannonMenu.class, loader.f_36096_, "a sneak-use opens the loading menu");
    }
}
