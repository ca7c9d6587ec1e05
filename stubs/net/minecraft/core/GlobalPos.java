// Stand-in for Minecraft 1.20.1's net.minecraft.core.GlobalPos (plain host stand-in, not the real class).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.Level;

/** A block position in a named dimension. */
public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public static final Codec<GlobalPos> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.<ResourceKey<Level>>xmap(id -> ResourceKey.create(Registries.DIMENSION, id), ResourceKey::location)
                    .fieldOf("dimension").forGetter(GlobalPos::dimension),
            BlockPos.CODEC.fieldOf("pos").forGetter(GlobalPos::pos)
    ).apply(i, GlobalPos::of));
    public static final Codec<GlobalPos> f_122633_ = CODEC;

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) { return new GlobalPos(dimension, pos.immutable()); }
    public static GlobalPos m_122643_(ResourceKey<Level> dimension, BlockPos pos) { return of(dimension, pos); }
    public ResourceKey<Level> m_122640_() { return dimension(); }
    public BlockPos m_122646_() { return pos(); }
}
