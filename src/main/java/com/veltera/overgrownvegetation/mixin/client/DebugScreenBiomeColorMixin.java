/*
 * Wraps the drawString calls in the debug overlay's renderLines so that lines naming one of this
 * mod's biomes get their own colour. The lines to match are built once, when the class loads, as
 * "Biome: " plus each ModBiomes.ALL key's m_135782_ text. require = 0 lets loading go on even if
 * no call matches.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.DebugScreenOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DebugScreenOverlay.class)
public abstract class DebugScreenBiomeColorMixin {
    private static final int OVERGROWN_BIOME_COLOR = 0xFF1B8200;
    private static final Set<String> OVERGROWN_BIOME_LINES = ModBiomes.ALL.stream()
            .map(key -> "Biome: " + key.m_135782_())
            .collect(Collectors.toUnmodifiableSet());

    @WrapOperation(method = "renderLines", require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;"
                    + "drawString(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)I"))
    private int overgrownvegetation$colorOvergrownBiomeLine(GuiGraphics guiGraphics, Font font, String line, int x, int y,
                                                            int color, boolean shadow, Operation<Integer> drawString) {
        // Matching uses exact equality on the whole line. Any other text, and a null line, keeps
        // its colour.
        if (line != null && OVERGROWN_BIOME_LINES.contains(line)) {
            color = OVERGROWN_BIOME_COLOR;
        }
        // Position, font and shadow are passed through untouched; only the colour may differ.
        return drawString.call(guiGraphics, font, line, x, y, color, shadow);
    }
}
