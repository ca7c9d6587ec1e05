// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureSet (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures placed together by one placement (a record in the host). */
public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    /** A structure set as a data file writes it. */
    public static final Codec<StructureSet> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            StructureSelectionEntry.CODEC.listOf().fieldOf("structures").forGetter(StructureSet::structures),
            StructurePlacement.CODEC.fieldOf("placement").forGetter(StructureSet::placement)).apply(i, StructureSet::new));

    public List<StructureSelectionEntry> f_210003_() { return structures; }
    public StructurePlacement f_210004_() { return placement; }

    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
        /**
         * The game accepts only a positive weight; this codec takes any int, zero and negatives
         * included.
         */
        static final Codec<StructureSelectionEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.<Structure>registry(Registries.STRUCTURE).holderByNameCodec().fieldOf("structure").forGetter(StructureSelectionEntry::structure),
                Codec.INT.fieldOf("weight").forGetter(StructureSelectionEntry::weight)).apply(i, StructureSelectionEntry::new));

        public Holder<Structure> f_210026_() { return structure; }
    }
}
