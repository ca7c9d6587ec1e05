package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NestTable;
import com.veltera.overgrownvegetation.nest.NestNodes;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Spore node: registers itself with {@link NestNodes} and every {@code ventGrowthIntervalTicks} grows
 * one step — topping up a vent that sits under-fed, otherwise raising the next Spore Vent at the next
 * vent site. At most {@code ventMaxCount} vents are raised.
 */
public class SporeNodeBlockEntity extends BlockEntity {

    /** Failed placements at a vent site before that site is dropped. */
    private static final int VENT_TRIES = 3;

    private final List<BlockPos> ventSites = new ArrayList<>();
    private final List<BlockPos> vents = new ArrayList<>();
    private long lastGrowth = Long.MIN_VALUE; // sentinel: first tick arms the clock
    private boolean registered;
    private int ventTries;

    public SporeNodeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPORE_NODE.get(), pos, state);
    }

    public void setVentSites(List<BlockPos> sites) {
        this.ventSites.clear();
        // Copied as immutable so a caller's MutableBlockPos can't shift the stored sites later.
        for (BlockPos p : sites) this.ventSites.add(p.immutable());
        setChanged();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SporeNodeBlockEntity node) {
        if (!(level instanceof ServerLevel sl)) return;
        // registered is not saved, so a node registers again after every load.
        if (!node.registered) {
            NestNodes.register(level, pos);
            node.registered = true;
        }

        NestTable t = DesignData.nest();
        long now = level.getGameTime();
        // The same sentinel comes back from loading a tag without LastGrowth.
        if (node.lastGrowth == Long.MIN_VALUE) {
            node.lastGrowth = now; // a fresh node grows from now, not from the epoch
            return;
        }

        // Catch up on missed intervals, at most 64 growth steps per tick.
        int interval = t.ventGrowthIntervalTicks();
        long steps = (now - node.lastGrowth) / interval;
        if (steps <= 0) return;
        // Every whole elapsed interval is consumed, even past the 64 steps actually run, so
        // surplus steps are dropped rather than carried over. E.g. interval 100 with 250 ticks
        // elapsed runs 2 steps, advances lastGrowth by 200 and keeps 50.
        node.lastGrowth += steps * interval;
        for (long i = 0; i < steps && i < 64; i++) node.grow(sl, t);
        node.setChanged();
    }

    /** One growth step: top up an under-fed vent if possible, otherwise raise the next unused vent site. */
    private void grow(ServerLevel level, NestTable t) {
        // Top-ups go in list order at one percent per step. New sites wait until every vent still
        // found here reaches ventBonusPerVentPercent.
        for (BlockPos vp : vents) {
            if (level.getBlockEntity(vp) instanceof SporeVentBlockEntity vent
                    && vent.percent() < t.ventBonusPerVentPercent()) {
                vent.setPercent(level, vent.percent() + 1);
                return;
            }
        }
        // Positions stay in vents after their block is gone, so they still count toward
        // ventMaxCount.
        if (vents.size() >= t.ventMaxCount() || ventSites.isEmpty()) return;

        BlockPos site = ventSites.get(0);
        // An unloaded site is neither counted as a failed try nor skipped, so growth stalls until
        // it loads.
        if (!level.isLoaded(site)) return; // never places into unloaded chunks

        BlockPos placed = placeVent(level, site);
        if (placed == null) {
            // The site stays next in line, but after VENT_TRIES failed attempts it is dropped.
            if (++ventTries >= VENT_TRIES) { ventTries = 0; ventSites.remove(0); }
            return;
        }
        ventTries = 0;
        ventSites.remove(0);
        vents.add(placed);
    }

    /** Places a vent at the site's floor; returns its position, or null when no free spot was found. */
    @Nullable
    private BlockPos placeVent(ServerLevel level, BlockPos site) {
        BlockPos floor = topOfColumn(level, site);
        if (floor == null) {
            // No floor in the site's column: fall back to the median ground height around the site.
            int deck = groundAround(level, site);
            if (deck == Integer.MIN_VALUE) return null;
            floor = new BlockPos(site.getX(), deck, site.getZ());
        }
        BlockState here = level.getBlockState(floor);
        // The fallback height must be free too; a solid block there counts as a failed try.
        if (!here.isAir() && !here.canBeReplaced()) return null;

        level.setBlock(floor, ModBlocks.SPORE_VENT.get().defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(floor) instanceof SporeVentBlockEntity vent) {
            // A new vent starts at 1 percent and records this node as its source.
            vent.setPercent(level, 1);
            vent.setSource(worldPosition);
        }
        return floor;
    }

    /** A floor-able position for a vent in this column, or null if none within three blocks up/down. */
    @Nullable
    private static BlockPos topOfColumn(ServerLevel level, BlockPos site) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The scan runs top down from 3 above to 3 below, so the highest solid block wins. An
        // unloaded position ends the search for the whole column.
        for (int dy = 3; dy >= -3; dy--) {
            m.set(site.getX(), site.getY() + dy, site.getZ());
            if (!level.isLoaded(m)) return null;
            BlockState at = level.getBlockState(m);
            if (!at.isAir() && !at.canBeReplaced()) {
                // supported on this block: the vent floor is the block above, which must be free
                BlockPos above = m.above();
                BlockState aboveState = level.getBlockState(above);
                // An occupied block above the first solid one fails the column rather than
                // scanning lower.
                return (aboveState.isAir() || aboveState.canBeReplaced()) ? above : null;
            }
        }
        return null;
    }

    /** The median ground height among the eight loaded neighbours around the site.
     *  MIN_VALUE when no neighbour is loaded. */
    private static int groundAround(ServerLevel level, BlockPos site) {
        // Four samples sit 3 blocks out on the axes and four on the (±2, ±2) diagonals.
        int[] dx = {3, -3, 0, 0, 2, 2, -2, -2}, dz = {0, 0, 3, -3, 2, -2, 2, -2};
        int[] ys = new int[dx.length];
        int n = 0;
        for (int i = 0; i < dx.length; i++) {
            BlockPos p = new BlockPos(site.getX() + dx[i], site.getY(), site.getZ() + dz[i]);
            // This heightmap gives the first free height above the ground, so the value is already
            // a floor position.
            if (level.isLoaded(p)) ys[n++] = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ());
        }
        if (n == 0) return Integer.MIN_VALUE;
        ys = java.util.Arrays.copyOf(ys, n);
        java.util.Arrays.sort(ys);
        // For even n this takes the upper middle value; e.g. heights 62, 63, 64, 65 give 64.
        return ys[n / 2];
    }

    /** Removes every vent this node raised. */
    public void wither(Level level) {
        for (BlockPos vp : vents) {
            // Only positions still holding a Spore Vent are cleared, so other blocks placed there
            // later are left alone.
            if (level.getBlockState(vp).is(ModBlocks.SPORE_VENT.get()))
                level.setBlockAndUpdate(vp, Blocks.AIR.defaultBlockState());
        }
        vents.clear();
    }

    @Override
    public void setRemoved() {
        if (level != null) NestNodes.unregister(level, worldPosition);
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong("LastGrowth", lastGrowth);
        tag.put("VentSites", toLongs(ventSites));
        tag.put("Vents", toLongs(vents));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.lastGrowth = tag.contains("LastGrowth") ? tag.getLong("LastGrowth") : Long.MIN_VALUE;
        fromLongs(tag.getLongArray("VentSites"), ventSites);
        fromLongs(tag.getLongArray("Vents"), vents);
    }

    private static LongArrayTag toLongs(List<BlockPos> list) {
        long[] out = new long[list.size()];
        for (int i = 0; i < list.size(); i++) out[i] = list.get(i).asLong();
        return new LongArrayTag(out);
    }

    private static void fromLongs(long[] in, List<BlockPos> out) {
        // Clearing first makes a load replace the list instead of appending to it.
        out.clear();
        for (long l : in) out.add(BlockPos.of(l));
    }
}
