/*
 * Builds nest plans from a fixed origin and checks what every plan must hold. For twenty seeds,
 * the plan must dig at least one block but no more than the table's budget. It must have exactly
 * one queen and one vent chamber and a core position. A breadth-first walk over the hollow blocks
 * must reach every chamber. Building twice with the same seed must give equal hollow lists and
 * chamber lists.
 */
package com.veltera.overgrownvegetation.nest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.data.NestTable;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** A nest lays out: its key chambers, within the dig budget, all joined to the tunnels, the same for the same seed. */
class NestLayoutTest {

    @Test
    void everySeedGivesAConnectedNestWithItsKeyChambers() {
        NestTable t = NestTable.DEFAULT;
        // Seeds 0 to 19 are each laid at the same origin against the default table.
        for (long seed = 0; seed < 20; seed++) {
            NestLayout.Plan plan = NestLayout.build(new BlockPos(100, 64, -40), seed, t);
            assertTrue(!plan.hollow.isEmpty() && plan.hollow.size() <= t.blockBudget(), "dig budget, seed " + seed);
            assertEquals(1, plan.chambers.stream().filter(c -> c.type() == NestChamber.QUEEN).count(), "one queen, seed " + seed);
            assertEquals(1, plan.chambers.stream().filter(c -> c.type() == NestChamber.VENT).count(), "one vent, seed " + seed);
            assertNotNull(plan.corePos, "core, seed " + seed);

            // Starts a breadth-first walk from the first hollow block and steps only through
            // face-adjacent hollow blocks. seen.add returns false for a block already visited, so
            // each block is queued once and the walk ends.
            LongOpenHashSet hollow = new LongOpenHashSet(plan.hollow);
            LongOpenHashSet seen = new LongOpenHashSet();
            ArrayDeque<Long> queue = new ArrayDeque<>();
            seen.add(plan.hollow.getLong(0));
            queue.add(plan.hollow.getLong(0));
            while (!queue.isEmpty()) {
                BlockPos p = BlockPos.of(queue.poll());
                for (Direction d : Direction.values()) {
                    long n = p.relative(d).asLong();
                    if (hollow.contains(n) && seen.add(n)) queue.add(n);
                }
            }
            // Any chamber whose position the walk never reached is cut off from the tunnels.
            for (NestLayout.Chamber c : plan.chambers) {
                assertTrue(seen.contains(c.pos().asLong()), c.type() + " reachable, seed " + seed);
            }
        }
    }

    @Test
    void theSameSeedLaysTheSameNest() {
        // Both the hollow and chamber lists are compared as lists, so equal order is required, not
        // just equal contents.
        NestLayout.Plan a = NestLayout.build(BlockPos.ZERO, 42L, NestTable.DEFAULT);
        NestLayout.Plan b = NestLayout.build(BlockPos.ZERO, 42L, NestTable.DEFAULT);
        assertEquals(a.hollow, b.hollow);
        assertEquals(a.chambers, b.chambers);
    }
}
