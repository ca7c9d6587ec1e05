// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** A saved block layout (from a structure .nbt): its size and its blocks by relative position. */
public class StructureTemplate {
    private final List<BlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() { return size; }

    /** Reads the layout from its saved form (size, palette, blocks with state index and pos). */
    public void load(CompoundTag tag) {
        blocks.clear();
        ListTag s = tag.getList("size", 3);
        size = s.size() == 3 ? new Vec3i(s.getInt(0), s.getInt(1), s.getInt(2)) : Vec3i.ZERO;
        ListTag palette = tag.getList("palette", 10);
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) states.add(net.minecraft.nbt.NbtUtils.readBlockState(net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), palette.getCompound(i)));
        ListTag list = tag.getList("blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.getCompound(i);
            ListTag p = b.getList("pos", 3);
            int idx = b.getInt("state");
            if (idx < 0 || idx >= states.size()) continue;
            blocks.add(new BlockInfo(new BlockPos(p.getInt(0), p.getInt(1), p.getInt(2)), states.get(idx)));
        }
    }

    /** Writes the blocks, turned and mirrored, at offset; answers whether anything was placed. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        // This stub places only blocks, through the processors. Unlike Minecraft, it places no
        // block entities or entities and ignores the random source.
        if (blocks.isEmpty()) return false;
        for (BlockInfo info : blocks) {
            BlockState state = info.state();
            for (StructureProcessor p : settings.getProcessors()) {
                if (state == null) break;
                state = p.process(state);
            }
            if (state == null) continue;
            BlockPos at = transform(info.pos(), settings.getMirror(), settings.getRotation(), pivot.subtract(offset)).offset(offset);
            state = state.mirror(settings.getMirror()).rotate(settings.getRotation());
            level.setBlock(at, state, flags);
        }
        return true;
    }
    public boolean m_230328_(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        return placeInWorld(level, offset, pivot, settings, random, flags);
    }

    /** A relative position turned about the pivot and mirrored. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirror != Mirror.NONE ? new BlockPos(x, y, z) : pos;
        };
    }

    public record BlockInfo(BlockPos pos, BlockState state) {}
}
