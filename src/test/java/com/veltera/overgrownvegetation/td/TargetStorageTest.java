/*
 * Runs the target block's storage through one test: inserting 100 dirt spreads it over slots 0 and
 * 1, a save and load into a new block entity keeps the counts, and a quick move in the menu sends
 * a player's sticks into the next free storage slot.
 */
package com.veltera.overgrownvegetation.td;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.menu.TargetStorageMenu;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The target block's store: it fills stack by stack, survives a save and load, and its menu moves items into it. */
class TargetStorageTest {

    @Test
    void itemsGoInSaveAndLoadAndComeBackThroughTheMenu() throws Exception {
        ServerLevel level = TestServer.overworld();
        BlockPos pos = new BlockPos(3, -58, 3);
        BlockState state = ModBlocks.TARGET_BLOCK.get().defaultBlockState();
        level.setBlock(pos, state, 3);
        TargetBlockEntity be = (TargetBlockEntity) level.getBlockEntity(pos);
        TargetStorage storage = be.storage();

        // insert returns what did not fit, which is empty here. 100 dirt fills slot 0 to 64 and
        // puts the remaining 36 into slot 1.
        assertTrue(storage.insert(new ItemStack(Items.DIRT, 100), 0).isEmpty());
        assertEquals(64, storage.getItem(0).getCount());
        assertEquals(36, storage.getItem(1).getCount());
        // Starting at slot 1, more dirt first tops up the partial stack there.
        storage.insert(new ItemStack(Items.DIRT, 10), 1);
        // 36 already in slot 1 plus the 10 new dirt gives 46.
        assertEquals(46, storage.getItem(1).getCount());

        TargetBlockEntity loaded = new TargetBlockEntity(pos, state);
        // The new entity is never placed in the level; it only loads the tag that the placed
        // entity saved.
        loaded.load(be.saveWithoutMetadata());
        assertEquals(64, loaded.storage().getItem(0).getCount());
        assertEquals(46, loaded.storage().getItem(1).getCount());

        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "tester"));
        player.getInventory().setItem(9, new ItemStack(Items.STICK, 5));
        TargetStorageMenu menu = (TargetStorageMenu) be.createMenu(1, player.getInventory(), player);
        // Menu slot 54 is the first slot of the player's main inventory (inventory index 9).
        menu.quickMoveStack(player, TargetStorageMenu.PAGE_SLOTS);
        assertTrue(player.getInventory().getItem(9).isEmpty(), "the sticks left the player");
        // Slots 0 and 1 hold dirt, so the sticks go to slot 2.
        assertEquals(Items.STICK, storage.getItem(2).getItem());
        assertEquals(5, storage.getItem(2).getCount());
    }
}
