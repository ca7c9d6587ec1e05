// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureType (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

/** A registered kind of structure, by its codec. */
public interface StructureType<S extends Structure> {
    Codec<S> codec();
}
