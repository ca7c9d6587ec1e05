// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Gui (plain host stand-in, not the real class).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/** The in-game HUD. */
public class Gui {
    /**
     * Holds the food sprite names, the client, a random source and a tick counter; nothing here
     * reads them or advances the counter, unlike the game's HUD, which ticks it.
     */
    private static final ResourceLocation FOOD_EMPTY_HUNGER_SPRITE = new ResourceLocation("hud/food_empty_hunger");
    private static final ResourceLocation FOOD_HALF_HUNGER_SPRITE = new ResourceLocation("hud/food_half_hunger");
    private static final ResourceLocation FOOD_FULL_HUNGER_SPRITE = new ResourceLocation("hud/food_full_hunger");
    private static final ResourceLocation FOOD_EMPTY_SPRITE = new ResourceLocation("hud/food_empty");
    private static final ResourceLocation FOOD_HALF_SPRITE = new ResourceLocation("hud/food_half");
    private static final ResourceLocation FOOD_FULL_SPRITE = new ResourceLocation("hud/food_full");

    private final Minecraft minecraft;
    private final RandomSource random = RandomSource.create();
    private int tickCount;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Draws the food bar; drawing does nothing here. */
    private void renderFood(GuiGraphics graphics, Player player, int y, int x) { }
}
