/*
 * Checks three nest blocks on the shared test overworld, each at its own surface column so the
 * tests do not meet. An egg left for its hatch interval is replaced by a hatched arbora. A spore
 * node given one vent site turns that site into a spore vent. A storage pod takes a whole stack
 * through the pod insert call. All three tests drive time with the same whole-server tick helper.
 */
package com.veltera.overgrownvegetation.nest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.block.ArboraStoragePodBlockEntity;
import com.veltera.overgrownvegetation.block.SporeNodeBlockEntity;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.ArboraEntity;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A nest's eggs hatch, its spore node raises vents and its storage pods take the plunder, placed as NestContents places them. */
class NestBlocksTest {

    /**
     * Heightmap height is the first Y above the topmost motion-blocking block, so the returned
     * spot is the lowest open block over the ground at (x, z).
     */
    private static BlockPos spot(ServerLevel level, int x, int z) {
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
    }

    /**
     * Ticks the whole server, not just this level. The supplier always reports time left, so each
     * tick runs in full.
     */
    private static void tick(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) level.getServer().tickServer(() -> true);
    }

    @Test
    void anEggHatchesAnArboraAfterItsInterval() throws Exception {
        ServerLevel level = TestServer.overworld();
        // Each test uses its own column, so blocks placed by one test never sit where another test
        // looks.
        BlockPos egg = spot(level, -130, 130);
        level.setBlock(egg, ModBlocks.ARBORA_EGG.get().defaultBlockState(), Block.UPDATE_ALL);

        // Exactly one hatch interval is ticked. A clock that needed more than this would leave the
        // egg standing and fail the first assert.
        tick(level, DesignData.nest().eggHatchIntervalTicks());
        assertTrue(level.getBlockState(egg).isAir(), "the egg is gone");
        // The hatched mob may step off the egg's block, so the search box reaches four blocks
        // around it.
        assertFalse(level.getEntitiesOfClass(ArboraEntity.class, new AABB(egg).inflate(4.0)).isEmpty(), "an arbora hatched");
    }

    @Test
    void aSporeNodeRaisesAVent() throws Exception {
        ServerLevel level = TestServer.overworld();
        // The node sits three blocks under the surface, and its vent site is ten blocks away along
        // Z at surface height.
        BlockPos node = spot(level, -110, 150).below(3);
        BlockPos site = spot(level, -110, 160);
        level.setBlock(node, ModBlocks.SPORE_NODE.get().defaultBlockState(), Block.UPDATE_ALL);
        ((SporeNodeBlockEntity) level.getBlockEntity(node)).setVentSites(List.of(site));

        // The first tick sets the node's clock; one growth interval later it raises the vent.
        tick(level, DesignData.nest().ventGrowthIntervalTicks() + 1);
        // The failure message is the state actually found at the site, which shows what grew there
        // instead.
        assertTrue(level.getBlockState(site).is(ModBlocks.SPORE_VENT.get()), level.getBlockState(site).toString());
    }

    @Test
    void aStoragePodTakesTheHaulersPlunder() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos pod = spot(level, -120, 120);
        level.setBlock(pod, ModBlocks.ARBORA_STORAGE_POD.get().defaultBlockState(), Block.UPDATE_ALL);

        // The call returns whatever the pods could not take. An empty stack means all five ingots
        // went in.
        ItemStack rest = NestPods.insert(level, List.of(pod), new ItemStack(Items.IRON_INGOT, 5));
        assertTrue(rest.isEmpty(), "left over: " + rest);
        // Slot 0 holds the whole stack, with the iron item and a count of 5.
        ItemStack held = ((ArboraStoragePodBlockEntity) level.getBlockEntity(pod)).getItem(0);
        assertEquals(Items.IRON_INGOT, held.getItem());
        assertEquals(5, held.getCount());
    }
}
