// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelReader (plain host stand-in, not the real class).
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockAndTintGetter, CollisionGetter {
    ChunkAccess getChunk(int x, int z);
    default ChunkAccess m_6325_(int x, int z) { return getChunk(x, z); }
    boolean hasChunk(int x, int z);
    default boolean m_7232_(int x, int z) { return hasChunk(x, z); }

    /** One above the highest block of the column that the heightmap type counts. */
    int getHeight(Heightmap.Types type, int x, int z);
    default int m_6924_(Heightmap.Types type, int x, int z) { return getHeight(type, x, z); }
    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }
    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) { return getHeightmapPos(type, pos); }

    Holder<Biome> getBiome(BlockPos pos);
    /**
     * This always fetches the chunk. The public method asks for the chunk without loading it and,
     * when the chunk is absent, falls back to an uncached biome.
     */
    default Holder<Biome> getNoiseBiome(int qx, int qy, int qz) { return getChunk(qx >> 2, qz >> 2).getNoiseBiome(qx, qy, qz); }
    default Holder<Biome> m_203675_(int qx, int qy, int qz) { return getNoiseBiome(qx, qy, qz); }
    default Holder<Biome> m_204166_(BlockPos pos) { return getBiome(pos); }

    net.minecraft.core.RegistryAccess registryAccess();
    default int getMaxLightLevel() { return 15; }
    default int m_7469_() { return getMaxLightLevel(); }

    /** No entity stands in the state's collision shape at pos. */
    default boolean isUnobstructed(net.minecraft.world.level.block.state.BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext ctx) {
        net.minecraft.world.phys.shapes.VoxelShape shape = state.getCollisionShape(this, pos, ctx);
        if (shape.isEmpty()) return true;
        for (AABB b : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
            // This counts every entity that is not removed and not a spectator whose box meets a
            // box of the shape. The public method counts only entities whose blocksBuilding flag
            // is set.
            for (Entity e : getEntities(null, b, x -> !x.isRemoved() && !x.isSpectator())) return false;
        }
        return true;
    }
    default boolean m_45752_(net.minecraft.world.level.block.state.BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext ctx) { return isUnobstructed(state, pos, ctx); }

    boolean isClientSide();
    default boolean m_5776_() { return isClientSide(); }
    int getSeaLevel();
    default int m_5736_() { return getSeaLevel(); }
    DimensionType dimensionType();
    default DimensionType m_6042_() { return dimensionType(); }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        // Sky light counts here at full strength. The public method first subtracts the level's
        // sky darkening.
        return Math.max(getBrightness(LightLayer.SKY, pos), getBrightness(LightLayer.BLOCK, pos));
    }
    default int m_46803_(BlockPos pos) { return getMaxLocalRawBrightness(pos); }

    default boolean hasChunkAt(BlockPos pos) { return hasChunkAt(pos.getX(), pos.getZ()); }
    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }
    default boolean m_46749_(BlockPos pos) { return hasChunkAt(pos); }
    /** @deprecated kept under its old name by the host. */
    @Deprecated
    default boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
    default boolean m_46805_(BlockPos pos) { return isLoaded(pos); }
    /**
     * Y is ignored here. The public method also returns false when the span lies wholly above or
     * below the build height.
     */
    default boolean hasChunksAt(BlockPos from, BlockPos to) {
        for (int x = from.getX() >> 4; x <= to.getX() >> 4; x++)
            for (int z = from.getZ() >> 4; z <= to.getZ() >> 4; z++)
                if (!hasChunk(x, z)) return false;
        return true;
    }

    /** Forge's check that the chunks within range blocks of the centre are loaded. */
    default boolean isAreaLoaded(BlockPos center, int range) { return hasChunksAt(center.offset(-range, -range, -range), center.offset(range, range, range)); }

    default boolean containsAnyLiquid(AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.ceil(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.ceil(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.ceil(box.maxZ);
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) for (int z = z0; z < z1; z++)
            if (!getFluidState(new BlockPos(x, y, z)).isEmpty()) return true;
        return false;
    }
    default boolean m_46855_(AABB box) { return containsAnyLiquid(box); }

    // Entity queries (EntityGetter in the host).
    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter);
    default List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) { return getEntities(except, box, filter); }
    <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter);
    default <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) { return getEntitiesOfClass(type, box, filter); }
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return getEntitiesOfClass(type, box); }
    List<? extends Player> players();
    default List<? extends Player> m_6907_() { return players(); }
}
