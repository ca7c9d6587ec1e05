// Stand-in for Forge 1.20.1's net.minecraftforge.fml.ModLoadingContext (plain host stand-in, not the real class).
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Tracks the spec under the default file name {@code <modid>-<type>.toml}. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        String modId = FMLJavaModLoadingContext.get().getModId();
        ConfigTracker.INSTANCE.track(new ModConfig(type, spec, modId, modId + "-" + type.extension() + ".toml"));
    }
}
