// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries (plain host stand-in, not the real class).
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The registries of the stand-in, one per key, made on first use and listed in REGISTRY. */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Map<ResourceLocation, MappedRegistry<?>> ALL = new ConcurrentHashMap<>();
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(Registry.ROOT_REGISTRY_NAME));
    public static final Registry<Registry<?>> f_257047_ = REGISTRY;

    /** The registry of the given key (created empty and listed in REGISTRY the first time). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<? extends T>> key) {
        // Any key gets a new, empty registry on its first request, which is then listed in
        // REGISTRY; in Minecraft the set of built-in registries is fixed and filled at bootstrap.
        MappedRegistry<?> reg = ALL.get(key.location());
        if (reg == null) {
            reg = new MappedRegistry(key);
            ALL.put(key.location(), reg);
            ((MappedRegistry) REGISTRY).register(ResourceKey.create((ResourceKey) REGISTRY.key(), key.location()), reg);
        }
        return (Registry<T>) reg;
    }

    public static final Registry<Block> BLOCK = ((MappedRegistry<Block>) registry(Registries.BLOCK)).defaultingTo(new ResourceLocation("minecraft", "air"));
    public static final Registry<Block> f_256975_ = BLOCK;
    public static final Registry<Item> ITEM = ((MappedRegistry<Item>) registry(Registries.ITEM)).defaultingTo(new ResourceLocation("minecraft", "air"));
    public static final Registry<Item> f_257033_ = ITEM;
    /**
     * This is a plain registry here, while Minecraft's entity type and potion registries default
     * to pig and empty.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = registry(Registries.ENTITY_TYPE);
    public static final Registry<EntityType<?>> f_256780_ = ENTITY_TYPE;
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registry(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = registry(Registries.MOB_EFFECT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = registry(Registries.PARTICLE_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = registry(Registries.SOUND_EVENT);
    public static final Registry<SoundEvent> f_256894_ = SOUND_EVENT;
    public static final Registry<Potion> POTION = registry(Registries.POTION);
}
