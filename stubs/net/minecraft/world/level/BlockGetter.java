// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockGetter (plain host stand-in, not the real class).
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Read access to blocks. Each pair of names calls the other: an implementation overrides one of each. */
public interface BlockGetter extends LevelHeightAccessor {
    /**
     * In the real interface these methods are abstract; here each pair defaults to the other, so
     * an implementation that overrides neither recurses until StackOverflowError.
     */
    default BlockEntity getBlockEntity(BlockPos pos) { return m_7702_(pos); }
    default BlockEntity m_7702_(BlockPos pos) { return getBlockEntity(pos); }
    default BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }
    default BlockState m_8055_(BlockPos pos) { return getBlockState(pos); }
    default FluidState getFluidState(BlockPos pos) { return m_6425_(pos); }
    default FluidState m_6425_(BlockPos pos) { return getFluidState(pos); }

    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        @SuppressWarnings("unchecked") T t = be != null && be.getType() == type ? (T) be : null;
        return Optional.ofNullable(t);
    }

    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(); }

    /** Walks the blocks on the segment of the context and answers the first hit of their shapes. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom();
        Vec3 to = ctx.getTo();
        if (from.equals(to)) {
            Vec3 d = from.subtract(to);
            return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
        }
        double x0 = Mth.lerp(-1.0E-7D, to.x, from.x), y0 = Mth.lerp(-1.0E-7D, to.y, from.y), z0 = Mth.lerp(-1.0E-7D, to.z, from.z);
        double x1 = Mth.lerp(-1.0E-7D, from.x, to.x), y1 = Mth.lerp(-1.0E-7D, from.y, to.y), z1 = Mth.lerp(-1.0E-7D, from.z, to.z);
        int bx = Mth.floor(x1), by = Mth.floor(y1), bz = Mth.floor(z1);
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos(bx, by, bz);
        BlockHitResult hit = clipAt(ctx, cur.immutable());
        if (hit != null) return hit;
        double dx = x0 - x1, dy = y0 - y1, dz = z0 - z1;
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tx = sx == 0 ? Double.MAX_VALUE : sx / dx, ty = sy == 0 ? Double.MAX_VALUE : sy / dy, tz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double nx = tx * (sx > 0 ? 1.0D - (x1 - Math.floor(x1)) : x1 - Math.floor(x1));
        double ny = ty * (sy > 0 ? 1.0D - (y1 - Math.floor(y1)) : y1 - Math.floor(y1));
        double nz = tz * (sz > 0 ? 1.0D - (z1 - Math.floor(z1)) : z1 - Math.floor(z1));
        while (nx <= 1.0D || ny <= 1.0D || nz <= 1.0D) {
            if (nx < ny) {
                if (nx < nz) { bx += sx; nx += tx; } else { bz += sz; nz += tz; }
            } else if (ny < nz) { by += sy; ny += ty; } else { bz += sz; nz += tz; }
            hit = clipAt(ctx, new BlockPos(bx, by, bz));
            if (hit != null) return hit;
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }
    default BlockHitResult m_45547_(ClipContext ctx) { return clip(ctx); }

    /** Walks the blocks on the segment from a to b, asking each until it answers; onFail when none does. */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, java.util.function.BiFunction<C, BlockPos, T> visit, java.util.function.Function<C, T> onFail) {
        if (from.equals(to)) return onFail.apply(context);
        double x0 = Mth.lerp(-1.0E-7D, to.x, from.x), y0 = Mth.lerp(-1.0E-7D, to.y, from.y), z0 = Mth.lerp(-1.0E-7D, to.z, from.z);
        double x1 = Mth.lerp(-1.0E-7D, from.x, to.x), y1 = Mth.lerp(-1.0E-7D, from.y, to.y), z1 = Mth.lerp(-1.0E-7D, from.z, to.z);
        int bx = Mth.floor(x1), by = Mth.floor(y1), bz = Mth.floor(z1);
        T hit = visit.apply(context, new BlockPos(bx, by, bz));
        if (hit != null) return hit;
        double dx = x0 - x1, dy = y0 - y1, dz = z0 - z1;
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tx = sx == 0 ? Double.MAX_VALUE : sx / dx, ty = sy == 0 ? Double.MAX_VALUE : sy / dy, tz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double nx = tx * (sx > 0 ? 1.0D - (x1 - Math.floor(x1)) : x1 - Math.floor(x1));
        double ny = ty * (sy > 0 ? 1.0D - (y1 - Math.floor(y1)) : y1 - Math.floor(y1));
        double nz = tz * (sz > 0 ? 1.0D - (z1 - Math.floor(z1)) : z1 - Math.floor(z1));
        while (nx <= 1.0D || ny <= 1.0D || nz <= 1.0D) {
            if (nx < ny) {
                if (nx < nz) { bx += sx; nx += tx; } else { bz += sz; nz += tz; }
            } else if (ny < nz) { by += sy; ny += ty; } else { bz += sz; nz += tz; }
            hit = visit.apply(context, new BlockPos(bx, by, bz));
            if (hit != null) return hit;
        }
        return onFail.apply(context);
    }

    /** The hit on the shape placed at pos, when it lies nearer than the block hit; else the block hit. */
    default BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        BlockHitResult block = shape.clip(from, to, pos);
        if (block != null) {
            BlockHitResult inner = state.getInteractionShape(this, pos).clip(from, to, pos);
            if (inner != null && inner.getLocation().subtract(from).lengthSqr() < block.getLocation().subtract(from).lengthSqr()) {
                return block.withDirection(inner.getDirection());
            }
        }
        return block;
    }

    private BlockHitResult clipAt(ClipContext ctx, BlockPos pos) {
        BlockState state = getBlockState(pos);
        FluidState fluid = getFluidState(pos);
        VoxelShape bs = ctx.getBlockShape(state, this, pos);
        // Clips the block shape directly instead of through clipWithInteractionOverride, as
        // vanilla's clip does, so a hit keeps the collision shape's face even where the
        // interaction shape lies nearer.
        BlockHitResult b = bs.clip(ctx.getFrom(), ctx.getTo(), pos);
        VoxelShape fs = ctx.getFluidShape(fluid, this, pos);
        BlockHitResult f = fs.clip(ctx.getFrom(), ctx.getTo(), pos);
        if (b == null) return f;
        if (f == null) return b;
        return ctx.getFrom().distanceToSqr(b.getLocation()) <= ctx.getFrom().distanceToSqr(f.getLocation()) ? b : f;
    }
}
