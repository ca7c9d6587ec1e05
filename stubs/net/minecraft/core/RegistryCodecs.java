// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryCodecs (plain host stand-in, not the real class).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Codecs of sets of one registry's entries. */
public final class RegistryCodecs {
    private RegistryCodecs() {}

    /** A set of entries written as "#namespace:tag" (the tag's contents), one id, or a list of ids. */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> key) {
        Registry<E> registry = BuiltInRegistries.registry(key);
        Codec<HolderSet<E>> list = registry.holderByNameCodec().listOf().xmap(HolderSet::direct, set -> set.stream().toList());
        return Codec.of(new Codec.Enc<HolderSet<E>>() {
            public <T> DataResult<T> encode(DynamicOps<T> o, HolderSet<E> set) {
                return set instanceof HolderSet.Named<E> named ? DataResult.success(o.createString("#" + named.key().location()))
                        : list.encodeStart(o, set);
            }
        }, new Codec.Dec<HolderSet<E>>() {
            public <T> DataResult<HolderSet<E>> decode(DynamicOps<T> o, T v) {
                DataResult<String> text = o.getStringValue(v);
                if (text.isError()) return list.parse(o, v);
                String s = text.result().get();
                if (s.startsWith("#")) return ResourceLocation.CODEC.parse(o, o.createString(s.substring(1)))
                        .map(id -> registry.getOrCreateTag(TagKey.create(key, id)));
                return registry.holderByNameCodec().parse(o, v).map(h -> HolderSet.direct(h));
            }
        }, "HolderSet[" + key.location() + "]");
    }
}
