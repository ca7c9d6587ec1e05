// Stand-in for Minecraft 1.20.1's net.minecraft.world.food.FoodData (plain host stand-in, not the real class).
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int v) { foodLevel = v; }
    public void m_38705_(int v) { setFoodLevel(v); }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float v) { saturationLevel = v; }
    public void eat(int food, float saturationModifier) {
        foodLevel = Math.min(food + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel);
    }
    /**
     * The player's food tick: each 4 exhaustion costs a point of saturation, or of food when saturation is gone;
     * a hurt player heals, from saturation every 10 ticks while the food is full (20), or a point every 80 ticks
     * while it is at 18 or more, each heal adding exhaustion. (The stand-in has no starvation damage type, so an
     * empty bar does not hurt.)
     */
    public void tick(Player player) {
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        boolean hurt = player.getHealth() > 0.0F && player.getHealth() < player.getMaxHealth();
        if (hurt && saturationLevel > 0.0F && foodLevel >= 20) {
            if (++tickTimer >= 10) {
                float used = Math.min(saturationLevel, 6.0F);
                player.heal(used / 6.0F);
                addExhaustion(used);
                tickTimer = 0;
            }
        } else if (hurt && foodLevel >= 18) {
            if (++tickTimer >= 80) {
                player.heal(1.0F);
                addExhaustion(6.0F);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }
    public void addExhaustion(float v) { exhaustionLevel = Math.min(exhaustionLevel + v, 40.0F); }
    public float getExhaustionLevel() { return exhaustionLevel; }
    public void setExhaustion(float v) { exhaustionLevel = v; }
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("foodLevel", 99)) { foodLevel = tag.getInt("foodLevel"); saturationLevel = tag.getFloat("foodSaturationLevel"); exhaustionLevel = tag.getFloat("foodExhaustionLevel"); }
    }
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("foodLevel", foodLevel); tag.putFloat("foodSaturationLevel", saturationLevel); tag.putFloat("foodExhaustionLevel", exhaustionLevel);
    }
}
