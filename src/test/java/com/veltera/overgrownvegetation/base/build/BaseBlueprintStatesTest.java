/*
 * Builds a fenced ammo bunker blueprint and checks its palette states against four of the mod's
 * blocks. The palette drives the loop. The expected map both filters the states and supplies the
 * block each one must resolve to through BasePlacer.state. The found set then shows that every one
 * of the four ids turned up.
 */
package com.veltera.overgrownvegetation.base.build;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.base.BaseBlocks;
import com.veltera.overgrownvegetation.base.plan.Blueprint;
import com.veltera.overgrownvegetation.base.plan.Blueprints;
import com.veltera.overgrownvegetation.base.plan.BuildingKind;
import com.veltera.overgrownvegetation.base.plan.Facing;
import com.veltera.overgrownvegetation.base.plan.Plot;
import com.veltera.overgrownvegetation.base.plan.States;
import com.veltera.overgrownvegetation.base.plan.Zone;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

/** A fenced ammo bunker's wall, fence, crate and floodlight states parse, the way the base placer reads them, to the mod's blocks. */
class BaseBlueprintStatesTest {

    @Test
    void anAmmoBunkersStatesParseToTheModsBlocks() throws Exception {
        ServerLevel level = TestServer.overworld();
        Map<String, Block> expected = Map.of(
                "overgrown_vegetation:reinforced_concrete_wall", BaseBlocks.REINFORCED_CONCRETE_WALL.get(),
                "overgrown_vegetation:chain_link_fence", BaseBlocks.CHAIN_LINK_FENCE.get(),
                "overgrown_vegetation:ammo_crate", BaseBlocks.AMMO_CRATE.get(),
                "overgrown_vegetation:floodlight", BaseBlocks.FLOODLIGHT.get());
        // Wider than the 9 × 11 bunker, so the plot gets its chain-link fence, wall posts and floodlights.
        Blueprint bunker = Blueprints.build(new Plot(BuildingKind.AMMO_BUNKER, Zone.LOGISTICS, 0,
                0, 0, 12, 14, Facing.EAST, 1L), 2);
        Set<String> found = new HashSet<>();
        for (String state : bunker.palette()) {
            Block block = expected.get(States.id(state));
            // States whose id is not one of the four keys are skipped. A state whose id repeats is
            // checked again and adds nothing new to found.
            if (block != null) {
                assertEquals(block, BasePlacer.state(level, state).getBlock(), state);
                found.add(States.id(state));
            }
        }
        // Comparing key sets fails if the palette lacks any of the four blocks. The assertion only
        // counts ids, so several states sharing an id still count once.
        assertEquals(expected.keySet(), found);
    }
}
