// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.portal.PortalForcer (plain host stand-in, not the real class).
package net.minecraft.world.level.portal;

import java.util.Optional;
import net.minecraft.BlockUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Finds nether portals of a level near a point, or builds one. */
public class PortalForcer {
    /** The largest side of a portal's inside. */
    private static final int MAX_SIZE = 21;

    private final ServerLevel level;

    public PortalForcer(ServerLevel level) {
        this.level = level;
    }

    /**
     * The portal nearest to pos within the search square (16 blocks each way in the nether, 128 elsewhere) and
     * inside the border, as its rectangle. Only chunks the level holds are searched: a chunk it does not hold has
     * never been built on.
     */
    public Optional<BlockUtil.FoundRectangle> findPortalAround(BlockPos pos, boolean isNether, WorldBorder border) {
        int radius = isNether ? 16 : 128;
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int cx = (pos.getX() - radius) >> 4; cx <= (pos.getX() + radius) >> 4; cx++) {
            for (int cz = (pos.getZ() - radius) >> 4; cz <= (pos.getZ() + radius) >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                LevelChunkSection[] sections = chunk.getSections();
                for (int i = 0; i < sections.length; i++) {
                    if (sections[i] == null || sections[i].hasOnlyAir()) continue;
                    int baseY = level.getSectionYFromSectionIndex(i) << 4;
                    for (int lx = 0; lx < 16; lx++) for (int ly = 0; ly < 16; ly++) for (int lz = 0; lz < 16; lz++) {
                        if (!sections[i].getBlockState(lx, ly, lz).is(Blocks.NETHER_PORTAL)) continue;
                        BlockPos p = new BlockPos((cx << 4) + lx, baseY + ly, (cz << 4) + lz);
                        if (Math.abs(p.getX() - pos.getX()) > radius || Math.abs(p.getZ() - pos.getZ()) > radius) continue;
                        if (!border.isWithinBounds(p)) continue;
                        double d = p.distSqr(pos);
                        if (d < bestD || d == bestD && p.getY() < best.getY()) { best = p; bestD = d; }
                    }
                }
            }
        }
        if (best == null) return Optional.empty();
        BlockState state = level.getBlockState(best);
        return Optional.of(BlockUtil.getLargestRectangleAround(best, state.getValue(NetherPortalBlock.AXIS), MAX_SIZE,
                Direction.Axis.Y, MAX_SIZE, p -> level.getBlockState(p) == state));
    }
    public Optional<BlockUtil.FoundRectangle> m_192985_(BlockPos pos, boolean isNether, WorldBorder border) {
        return findPortalAround(pos, isNether, border);
    }

    /**
     * Builds a portal at pos: an inside two wide along the axis and three high, framed with obsidian, raised or
     * lowered to fit the build height. Empty when pos lies outside the world border.
     */
    public Optional<BlockUtil.FoundRectangle> createPortal(BlockPos pos, Direction.Axis axis) {
        if (!level.getWorldBorder().isWithinBounds(pos)) return Optional.empty();
        int y = Math.max(level.getMinBuildHeight() + 1, Math.min(pos.getY(), level.getMaxBuildHeight() - 5));
        BlockPos corner = new BlockPos(pos.getX(), y, pos.getZ());
        Direction along = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, axis);
        BlockState frame = Blocks.OBSIDIAN.defaultBlockState();
        for (int i = -1; i <= 2; i++) {
            for (int j = -1; j <= 3; j++) {
                boolean edge = i == -1 || i == 2 || j == -1 || j == 3;
                level.setBlock(corner.relative(along, i).above(j), edge ? frame : portal, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        return Optional.of(new BlockUtil.FoundRectangle(corner, 2, 3));
    }
    public Optional<BlockUtil.FoundRectangle> m_77666_(BlockPos pos, Direction.Axis axis) {
        return createPortal(pos, axis);
    }
}
