// Stand-in for Minecraft 1.20.1's net.minecraft.world.food.FoodData (plain host stand-in, not the real class).
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int v) { foodLevel = v; }
    public void m_38705_(int v) { setFoodLevel(v); }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float v) { saturationLevel = v; }
    public void eat(int food, float saturationModifier) {
        foodLevel = Math.min(food + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel);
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
