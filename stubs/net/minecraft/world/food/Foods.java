// Stand-in for Minecraft 1.20.1's net.minecraft.world.food.Foods (plain host stand-in, not the real class).
package net.minecraft.world.food;

public class Foods {
    public static final FoodProperties f_150381_ = new FoodProperties.Builder().nutrition(4).saturationMod(0.3F).build();
}
