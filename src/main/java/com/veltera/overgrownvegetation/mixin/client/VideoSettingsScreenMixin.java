/*
 * Extends the option list that VideoSettingsScreen builds with two more entries once vanilla has
 * produced it. The returned array is copied two slots longer, and the render tier option and then
 * the curled fern option fill the new tail. The longer array then replaces the return value.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.client.CurledFernOption;
import com.veltera.overgrownvegetation.client.RenderTierOption;

import java.util.Arrays;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.VideoSettingsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Appends the render tier and curled fern options to the video settings list.
 */
@Mixin(VideoSettingsScreen.class)
public abstract class VideoSettingsScreenMixin {

    @Inject(method = "options", at = @At("RETURN"), cancellable = true)
    private static void overgrownvegetation$addFernOption(Options options,
             CallbackInfoReturnable<OptionInstance<?>[]> cir) {
        OptionInstance<?>[] base = cir.getReturnValue();
        // Arrays.copyOf keeps every vanilla entry at its index and adds two null slots at the end;
        // with 10 vanilla options the new array has 12 slots, and indices 10 and 11 are filled
        // next.
        OptionInstance<?>[] opts = Arrays.copyOf(base, base.length + 2);
        opts[base.length] = RenderTierOption.get();
        opts[base.length + 1] = CurledFernOption.get();
        cir.setReturnValue(opts);
    }
}
