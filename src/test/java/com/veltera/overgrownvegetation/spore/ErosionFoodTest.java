/*
 * Makes a detached player with the highest erosion percent and checks how food behaves. Eating
 * vine fruit from an empty bar must restore the nutrition scaled by the erosion restore factor,
 * rounded, which is less than the full nutrition. A hurt player whose food sits at the eroded cap,
 * with saturation left, must regain health over ten ticks as a player with a full bar does.
 */
package com.veltera.overgrownvegetation.spore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModItems;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The erosion food mixins act on the start's player: eating restores less, and the eroded cap counts as a full bar. */
class ErosionFoodTest {

    /**
     * The player is never added to the level. Only its food data, health and erosion are used.
     */
    private static ServerPlayer erodedPlayer() throws Exception {
        ServerLevel level = TestServer.overworld();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "eroded"));
        Erosion.set(player, (float) DesignData.climax().maxPercent());
        return player;
    }

    @Test
    void eatingRestoresTheErodedShare() throws Exception {
        ServerPlayer player = erodedPlayer();
        // Starting from 0 makes the food level after eating equal to the amount restored.
        player.getFoodData().setFoodLevel(0);
        ItemStack fruit = new ItemStack(ModItems.VINE_FRUIT.get());
        int nutrition = fruit.getItem().getFoodProperties().nutrition();
        fruit.getItem().finishUsingItem(fruit, player.level(), player);
        // For example, nutrition 4 and a factor of 0.4 would give round(1.6), so 2.
        assertEquals(Math.round(nutrition * ErosionFood.restoreFactor(player)), player.getFoodData().getFoodLevel());
        assertTrue(player.getFoodData().getFoodLevel() < nutrition, "erosion cut the restoration");
    }

    @Test
    void aHurtPlayerAtTheErodedCapHealsAsIfFull() throws Exception {
        ServerPlayer player = erodedPlayer();
        // The bar is filled only to the eroded cap, which sits below the normal full bar.
        player.getFoodData().setFoodLevel(ErosionFood.maxFood(player));
        player.getFoodData().setSaturation(5.0F);
        // Four health below the maximum leaves room for regeneration to show.
        player.setHealth(player.getMaxHealth() - 4.0F);
        float before = player.getHealth();
        // Ten ticks of the player's own tick must be enough for at least one heal.
        for (int i = 0; i < 10; i++) player.tick();
        assertTrue(player.getHealth() > before, "healed from " + before + " to " + player.getHealth());
    }
}
