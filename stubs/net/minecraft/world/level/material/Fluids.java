// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluids (plain host stand-in, not the real class).
package net.minecraft.world.level.material;

import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Fluids {
    private static final Registry<Fluid> REGISTRY = BuiltInRegistries.registry(ResourceKey.createRegistryKey(new ResourceLocation("fluid")));

    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    public static final Fluid f_76191_ = EMPTY;
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new WaterFluid.Flowing());
    public static final FlowingFluid WATER = register("water", new WaterFluid.Source());
    public static final FlowingFluid f_76193_ = WATER;
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new LavaFluid.Flowing());
    public static final FlowingFluid LAVA = register("lava", new LavaFluid.Source());
    public static final FlowingFluid f_76195_ = LAVA;

    static {
        // The water and lava tags are bound here in code when the class loads; in Minecraft they
        // come from data-pack tag files.
        if (REGISTRY instanceof MappedRegistry<Fluid> m) {
            m.bindTags(java.util.Map.of(
                    TagKey.create(REGISTRY.key(), new ResourceLocation("water")), List.of(REGISTRY.wrapAsHolder(WATER), REGISTRY.wrapAsHolder(FLOWING_WATER)),
                    TagKey.create(REGISTRY.key(), new ResourceLocation("lava")), List.of(REGISTRY.wrapAsHolder(LAVA), REGISTRY.wrapAsHolder(FLOWING_LAVA))));
        }
    }

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(REGISTRY, new ResourceLocation(id), fluid);
    }

    static boolean inTag(Fluid fluid, TagKey<Fluid> tag) {
        return REGISTRY.wrapAsHolder(fluid).is(tag);
    }
}
