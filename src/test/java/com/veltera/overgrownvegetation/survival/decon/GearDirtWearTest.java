package com.veltera.overgrownvegetation.survival.decon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Dirty gear takes its extra wear when it is damaged in use. */
class GearDirtWearTest {

    @Test
    void fullyDirtyGearWearsFasterThanItIsUsed() throws Exception {
        // The extra wear is joined by a mixin on ItemStack, which the start applies.
        ServerLevel level = TestServer.overworld();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "digger"));
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        GearDirt.setDirt(sword, GearDirt.spec().full());
        for (int use = 0; use < 100; use++) sword.hurtAndBreak(1, player, p -> { });
        assertTrue(sword.getDamageValue() > 100, "damage after 100 uses: " + sword.getDamageValue());
        // The mod's own callers (cover peel, liana, containers) damage gear by the runtime name.
        ItemStack other = new ItemStack(Items.DIAMOND_SWORD);
        GearDirt.setDirt(other, GearDirt.spec().full());
        for (int use = 0; use < 100; use++) other.m_41622_(1, player, p -> { });
        assertTrue(other.getDamageValue() > 100, "damage after 100 uses by m_41622_: " + other.getDamageValue());
    }
}
