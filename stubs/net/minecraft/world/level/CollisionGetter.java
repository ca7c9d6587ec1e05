// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.CollisionGetter (plain host stand-in, not the real class).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();
    default WorldBorder m_6857_() { return getWorldBorder(); }

    default boolean noCollision(AABB box) { return noCollision(null, box); }
    default boolean m_45772_(AABB box) { return noCollision(box); }

    /** True when no block collision shape meets the box. */
    default boolean noCollision(Entity entity, AABB box) {
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        // Only the cells the box covers are scanned. Minecraft scans one block further each way,
        // so here a fence's 1.5-high shape rising into the box from below is missed.
        int x0 = Mth.floor(box.minX), y0 = Mth.floor(box.minY), z0 = Mth.floor(box.minZ);
        int x1 = Mth.floor(box.maxX), y1 = Mth.floor(box.maxY), z1 = Mth.floor(box.maxZ);
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState s = getBlockState(p);
            if (s.isAir()) continue;
            VoxelShape shape = s.getCollisionShape(this, p, ctx);
            for (AABB b : shape.toAabbs()) if (b.move(p).intersects(box)) return false;
        }
        // Entity shapes and the world border go unchecked here. Minecraft's noCollision also fails
        // on those, the border only when an entity is given.
        return true;
    }
    default boolean m_45756_(Entity entity, AABB box) { return noCollision(entity, box); }
    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
    default boolean m_45786_(Entity entity) { return noCollision(entity); }
    default boolean noBlockCollision(Entity entity, AABB box) { return noCollision(entity, box); }

    /** The boxes of the entities (other than the given one) that the box meets and that others collide with. */
    default java.util.List<VoxelShape> getEntityCollisions(Entity entity, AABB box) { return java.util.List.of(); }

    /** The collision shapes (in world coordinates) of the blocks the box meets. */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        java.util.List<VoxelShape> out = new java.util.ArrayList<>();
        int x0 = Mth.floor(box.minX), y0 = Mth.floor(box.minY), z0 = Mth.floor(box.minZ);
        int x1 = Mth.floor(box.maxX), y1 = Mth.floor(box.maxY), z1 = Mth.floor(box.maxZ);
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState s = getBlockState(p);
            if (s.isAir()) continue;
            VoxelShape shape = s.getCollisionShape(this, p, ctx).move(x, y, z);
            for (AABB b : shape.toAabbs()) if (b.intersects(box)) { out.add(shape); break; }
        }
        return out;
    }
    default Iterable<VoxelShape> m_186434_(Entity entity, AABB box) { return getBlockCollisions(entity, box); }
}
