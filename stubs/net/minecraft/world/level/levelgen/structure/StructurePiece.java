// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructurePiece (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** One part of a structure, with its box and facing. */
public abstract class StructurePiece {
    protected BoundingBox boundingBox;
    private Direction orientation;
    private final StructurePieceType type;
    protected int genDepth;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = box;
    }

    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.getInt("GD"), new BoundingBox(tag.getInt("x0"), tag.getInt("y0"), tag.getInt("z0"),
                tag.getInt("x1"), tag.getInt("y1"), tag.getInt("z1")));
        int o = tag.getInt("O");
        setOrientation(o == -1 ? null : Direction.from2DDataValue(o));
    }

    /** The piece's saved form: its box, facing and depth, then its own data. */
    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        // The game stores the box as one int array under "BB" and the piece type's id under "id";
        // this stub writes six ints and no id, so its tags do not match the game's.
        CompoundTag tag = new CompoundTag();
        tag.putInt("x0", boundingBox.minX()); tag.putInt("y0", boundingBox.minY()); tag.putInt("z0", boundingBox.minZ());
        tag.putInt("x1", boundingBox.maxX()); tag.putInt("y1", boundingBox.maxY()); tag.putInt("z1", boundingBox.maxZ());
        tag.putInt("O", orientation == null ? -1 : orientation.get2DDataValue());
        tag.putInt("GD", genDepth);
        addAdditionalSaveData(context, tag);
        return tag;
    }

    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) { m_183620_(context, tag); }
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {}

    /**
     * This is abstract in the game; here it places nothing unless a subclass overrides one of the
     * two names.
     */
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
                            BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        m_213694_(level, structureManager, generator, random, chunkBox, chunkPos, pivot);
    }
    public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random,
                          BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {}

    public BoundingBox getBoundingBox() { return boundingBox; }
    public BoundingBox m_73547_() { return getBoundingBox(); }
    public void setOrientation(Direction orientation) { this.orientation = orientation; }
    public StructurePieceType getType() { return type; }
    public boolean isCloseToChunk(ChunkPos pos, int margin) {
        int x = pos.getMinBlockX(), z = pos.getMinBlockZ();
        return boundingBox.intersects(x - margin, z - margin, x + 15 + margin, z + 15 + margin);
    }
}
