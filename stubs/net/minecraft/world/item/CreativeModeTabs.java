// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTabs (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = ResourceKey.create(Registries.CREATIVE_MODE_TAB, new ResourceLocation("minecraft", "spawn_eggs"));
    public static final ResourceKey<CreativeModeTab> f_256731_ = SPAWN_EGGS;

    /** Client: rebuilds the tabs' contents when the flags or permissions changed; the stand-in has no tab cache. */
    public static boolean tryRebuildTabContents(FeatureFlagSet flags, boolean hasPermissions, HolderLookup.Provider holders) { return false; }
    public static boolean m_269226_(FeatureFlagSet flags, boolean hasPermissions, HolderLookup.Provider holders) { return tryRebuildTabContents(flags, hasPermissions, holders); }
}
