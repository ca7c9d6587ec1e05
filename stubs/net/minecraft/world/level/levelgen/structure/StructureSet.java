// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureSet (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures placed together by one placement (a record in the host). */
public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    public List<StructureSelectionEntry> f_210003_() { return structures; }
    public StructurePlacement f_210004_() { return placement; }

    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
        public Holder<Structure> f_210026_() { return structure; }
    }
}
