/*
 * Takes over the hunger row when ClientErosion reports erosion and ErosionFood turns it into a
 * food cap under 20; otherwise it returns early and vanilla draws. Shadowed sprites, random source
 * and tick counter keep the replacement's textures and jiggle in step with vanilla. Hunger-effect
 * sprites are used when that effect is active, and the original renderFood is cancelled once the
 * row is drawn.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.veltera.overgrownvegetation.client.ClientErosion;
import com.veltera.overgrownvegetation.spore.ErosionFood;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// For an eroding player whose food cap is below 20, the hunger row is redrawn here: icons past
// the cap keep their slot but are drawn as empty drumsticks tinted a dead grey-green, and the
// vanilla draw is cancelled.
@Mixin(Gui.class)
public abstract class GuiFoodBarErosionMixin {
    @Shadow
    @Final
    private static ResourceLocation FOOD_EMPTY_SPRITE;
    @Shadow
    @Final
    private static ResourceLocation FOOD_HALF_SPRITE;
    @Shadow
    @Final
    private static ResourceLocation FOOD_FULL_SPRITE;
    @Shadow
    @Final
    private static ResourceLocation FOOD_EMPTY_HUNGER_SPRITE;
    @Shadow
    @Final
    private static ResourceLocation FOOD_HALF_HUNGER_SPRITE;
    @Shadow
    @Final
    private static ResourceLocation FOOD_FULL_HUNGER_SPRITE;
    /**
     * Vanilla's own HUD random and tick counter, reused so the jiggle timing matches the rest of
     * the HUD.
     */
    @Shadow
    @Final
    private RandomSource random;
    @Shadow
    private int tickCount;

    private static final float DEAD_R = 0.30F;
    private static final float DEAD_G = 0.36F;
    private static final float DEAD_B = 0.28F;

    @Inject(method = "renderFood", at = @At("HEAD"), cancellable = true)
    private void overgrown_vegetation$renderCappedFood(GuiGraphics gg, Player player, int y, int x,
                                                       CallbackInfo ci) {
        float f = ClientErosion.percentOf(player);
        if (f <= 0.0F) {
            return;
        }
        // A cap of 20 or more hides nothing, so vanilla keeps drawing.
        int maxFood = ErosionFood.maxFood(f);
        if (maxFood >= 20) {
            return;
        }

        FoodData foodData = player.getFoodData();
        int foodLevel = foodData.getFoodLevel();
        boolean hasHunger = player.hasEffect(MobEffects.HUNGER);
        ResourceLocation empty = hasHunger ? FOOD_EMPTY_HUNGER_SPRITE : FOOD_EMPTY_SPRITE;
        ResourceLocation half = hasHunger ? FOOD_HALF_HUNGER_SPRITE : FOOD_HALF_SPRITE;
        ResourceLocation full = hasHunger ? FOOD_FULL_HUNGER_SPRITE : FOOD_FULL_SPRITE;
        // Rounds up to whole icons: a maxFood of 13 gives (13 + 1) / 2 = 7 live icons, the seventh
        // able to show a half, and slots 7 to 9 drawn dead.
        int liveIcons = (maxFood + 1) / 2;

        RenderSystem.enableBlend();
        for (int i = 0; i < 10; i++) {
            // Same jiggle vanilla applies when saturation is exhausted.
            int iy = y;
            // Example: foodLevel 4 jiggles every 13th tick, and at foodLevel 0 the modulus is 1,
            // so every tick jiggles. nextInt(3) - 1 shifts the icon by -1, 0 or 1.
            if (foodData.getSaturationLevel() <= 0.0F && tickCount % (foodLevel * 3 + 1) == 0) {
                iy = y + (random.nextInt(3) - 1);
            }
            // Icons run right to left: i = 0 sits at x - 9 and i = 9 at x - 81, 8 px apart, so the
            // 9 px sprites overlap by one.
            int ix = x - i * 8 - 9;
            if (i >= liveIcons) {
                // Past the cap: the icon slot stays, flat dead grey-green.
                gg.setColor(DEAD_R, DEAD_G, DEAD_B, 1.0F);
                gg.blitSprite(empty, ix, iy, 9, 9);
                // Reset right away so the tint does not spill onto the live icons or later HUD
                // draws.
                gg.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            } else {
                gg.blitSprite(empty, ix, iy, 9, 9);
                // Each icon holds two food points: with foodLevel 7, icons 0 to 2 are full (1, 3
                // and 5 are below 7) and icon 3 is half (7 equals 7).
                if (i * 2 + 1 < foodLevel) {
                    gg.blitSprite(full, ix, iy, 9, 9);
                } else if (i * 2 + 1 == foodLevel) {
                    gg.blitSprite(half, ix, iy, 9, 9);
                }
            }
        }
        RenderSystem.disableBlend();
        ci.cancel();
    }
}
