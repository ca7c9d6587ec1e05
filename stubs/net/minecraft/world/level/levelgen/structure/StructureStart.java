// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureStart (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

/** A structure started in a chunk, with its pieces. */
public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    private final Structure structure;
    private final PiecesContainer pieceContainer;
    private final ChunkPos chunkPos;
    private int references;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieces;
    }

    /**
     * Minecraft caches this box and passes it through the structure's adjustBoundingBox; this stub
     * rebuilds it from the pieces on each call and never adjusts it.
     */
    public BoundingBox getBoundingBox() { return pieceContainer.calculateBoundingBox(); }
    public BoundingBox m_73601_() { return getBoundingBox(); }
    public List<StructurePiece> getPieces() { return pieceContainer.pieces(); }
    public List<StructurePiece> m_73602_() { return getPieces(); }
    public boolean isValid() { return !pieceContainer.isEmpty(); }
    public boolean m_73603_() { return isValid(); }
    public Structure getStructure() { return structure; }
}
