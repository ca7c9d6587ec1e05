package com.veltera.overgrownvegetation.corpse;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.Block;

/**
 * Resolves which G1 species a corrupted corpse block belongs to ({@link G1Species} classification).
 */
public final class CorpseSpecies {

    private CorpseSpecies() {}

    /** The body species asset name of a corpse block, or {@code null} for any other block. */
    @Nullable
    public static String speciesOf(Block block) {
        // Any block G1Species does not recognise gives null; the name is its assetName.
        G1Species species = G1Species.ofCorpse(block);
        return species == null ? null : species.assetName();
    }
}
