/*
 * Two helpers feed the tests. item looks up an item by this mod's id, and player builds a server
 * player whose override records the translation key of every message it is given into the caller's
 * list, so a test can read what an item told the player. The first test checks registry classes
 * and corpse blocks. Each of the rest uses one item on the shared overworld, through a menu, a use
 * call or a use-on-block context, and checks what follows.
 */
package com.veltera.overgrownvegetation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.effect.SporeInfectionEffects;
import com.veltera.overgrownvegetation.menu.PoweredArmorTableMenu;
import com.veltera.overgrownvegetation.registry.ModG1;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The blueprint, phase meter, pack scanner, syringes and corpse items are registered and do their jobs. */
class RegisteredToolItemsTest {

    private static Item item(String path) {
        // An unknown path gives the registry's default entry rather than null, so the instance
        // checks fail with a type message instead.
        return BuiltInRegistries.ITEM.get(new ResourceLocation(OvergrownVegetation.MODID, path));
    }

    private static ServerPlayer player(ServerLevel level, List<String> keys) {
        return new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "tester")) {
            @Override public void m_5661_(Component message, boolean actionBar) {
                // The cast assumes every message carries translatable contents; a message with
                // other contents would throw ClassCastException here.
                keys.add(((TranslatableContents) message.getContents()).getKey());
            }
        };
    }

    @Test
    void eachIdIsInTheItemRegistryAsItsClass() throws Exception {
        TestServer.output();
        assertInstanceOf(PoweredArmorBlueprintItem.class, item("powered_armor_blueprint"));
        assertInstanceOf(PhaseMeterItem.class, item("phase_meter"));
        assertInstanceOf(PackScannerItem.class, item("pack_scanner"));
        for (int level = 1; level <= 3; level++) {
            assertInstanceOf(SporeInfectionSyringeItem.class, item("spore_infection_syringe_" + level));
        }
        for (G1Species s : G1Species.values()) {
            // assertInstanceOf hands back the item already cast, so getBlock can be called on it
            // and compared by identity with the corpse block registered for that species.
            assertSame(ModG1.corpse(s).get(),
                    assertInstanceOf(GeoCorpseBlockItem.class, item(s.assetName() + "_corpse")).getBlock());
        }
    }

    @Test
    void aBlankBlueprintGoesIntoTheTablesBlueprintSlot() throws Exception {
        ServerLevel level = TestServer.overworld();
        ServerPlayer player = player(level, new ArrayList<>());
        PoweredArmorTableMenu menu = new PoweredArmorTableMenu(1, player.getInventory());
        // The blueprint tab is chosen first; after that, two stacks are shift-clicked in turn from
        // hotbar slot 0.
        menu.clickMenuButton(player, PoweredArmorTableMenu.TAB_BLUEPRINT);
        // Hotbar slot 0 is menu slot 27; shift-clicking it moves the stack into a slot that takes it.
        player.getInventory().setItem(0, new ItemStack(item("spore")));
        menu.quickMoveStack(player, 27);
        assertTrue(menu.blueprintStack().isEmpty());
        player.getInventory().setItem(0, new ItemStack(item("powered_armor_blueprint")));
        menu.quickMoveStack(player, 27);
        assertInstanceOf(PoweredArmorBlueprintItem.class, menu.blueprintStack().getItem());
    }

    @Test
    void aPhaseMeterAnswersWithThePhaseLines() throws Exception {
        ServerLevel level = TestServer.overworld();
        List<String> keys = new ArrayList<>();
        ServerPlayer player = player(level, keys);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item("phase_meter")));
        // use is called on the item directly with the main hand, where the meter was just placed.
        item("phase_meter").use(level, player, InteractionHand.MAIN_HAND);
        String p = "item.overgrown_vegetation.phase_meter.";
        // Any one of three keys passes, so the check holds whichever of these lines the meter
        // sends; on failure the message lists every key that was recorded.
        assertTrue(keys.contains(p + "phase0") || keys.contains(p + "reading") || keys.contains(p + "reading_max"),
                keys.toString());
    }

    @Test
    void aSyringeSetsItsLevelInCreativeOnly() throws Exception {
        ServerLevel level = TestServer.overworld();
        ServerPlayer player = player(level, new ArrayList<>());
        Item syringe = item("spore_infection_syringe_2");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(syringe));
        // Without the ability flag, use returns FAIL and the player's level stays at -1.
        assertEquals(InteractionResult.FAIL, syringe.use(level, player, InteractionHand.MAIN_HAND).getResult());
        assertEquals(-1, SporeInfectionEffects.levelOf(player));
        // Once this ability flag is set, the same use of the second syringe makes levelOf return
        // 1.
        player.getAbilities().f_35937_ = true;
        syringe.use(level, player, InteractionHand.MAIN_HAND);
        assertEquals(1, SporeInfectionEffects.levelOf(player));
    }

    @Test
    void aCorpseItemPlacesItsCorpseBlock() throws Exception {
        ServerLevel level = TestServer.overworld();
        ServerPlayer player = player(level, new ArrayList<>());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item("overgrown_cow_corpse")));
        int x = -130, z = -130;
        // MOTION_BLOCKING height is the first free y above the top block, so minus 1 gives the top
        // block itself; the hit lands on its upper face, and the corpse is expected in the block
        // above it.
        BlockPos ground = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1, z);
        InteractionResult result = item("overgrown_cow_corpse").m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false)));
        // The result is printed if the action is not consumed.
        assertTrue(result.consumesAction(), result.toString());
        assertSame(ModG1.corpse(G1Species.COW).get(), level.getBlockState(ground.above()).getBlock());
    }
}
