/*
 * Exposes a static setter for CreativeModeTabs' CACHED_PARAMETERS field. Mixin generates the real
 * body, so the AssertionError only fires if the accessor is not applied.
 */
package com.veltera.overgrownvegetation.mixin.client;

import javax.annotation.Nullable;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CreativeModeTabs.class)
public interface CreativeModeTabsAccessor {
    @Accessor("CACHED_PARAMETERS") static void overgrown_vegetation$setCachedParameters(@Nullable CreativeModeTab.ItemDisplayParameters parameters) {
        throw new AssertionError();
    }
}
