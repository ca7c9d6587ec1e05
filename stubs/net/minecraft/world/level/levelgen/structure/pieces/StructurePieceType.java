// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** Loads a piece of its kind from its saved form. */
public interface StructurePieceType {
    StructurePieceType JIGSAW = (ContextlessType) tag -> null;
    StructurePieceType f_210124_ = JIGSAW;

    StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag);

    interface ContextlessType extends StructurePieceType {
        StructurePiece load(CompoundTag tag);

        @Override
        default StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag) { return load(tag); }
    }
}
