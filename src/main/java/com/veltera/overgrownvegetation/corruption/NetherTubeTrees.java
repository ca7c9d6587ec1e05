package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.block.TubeTreePlumeBlock;
import com.veltera.overgrownvegetation.block.TubeTreePlumeBlock.Pose;
import com.veltera.overgrownvegetation.block.TubeTreeStemBlock;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NetherSpreadTable;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.spore.field.SporeField;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Tube trees planted on the crust of heated chunks, and plumes that fold in while a player is near.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NetherTubeTrees implements NetherFloraHooks.Flora {

    /**
     * The single instance registered as flora; nextScan lives on it.
     */
    public static final NetherTubeTrees INSTANCE = new NetherTubeTrees();

    /**
     * Distinct salts make each decision draw an independent value from the same seed and
     * coordinates.
     */
    private static final int SALT_CELL = 101;
    private static final int SALT_GROVE = 103;
    private static final int SALT_HEIGHT = 107;
    private static final int SALT_SIDES = 109;
    private static final int SALT_SIDE_H = 113;
    private static final int SALT_PICK = 127;

    /** How often, in ticks, players are checked for plumes to retract. */
    private static final int SCAN_TICKS = 4;

    /**
     * Default for chunks never scheduled, so their first pass is never held back.
     */
    private static final long MIN_TICK = Long.MIN_VALUE;

    /** How often, in ticks, retracted plumes are checked for return. */
    private static final int RETURN_TICKS = 20;
    /** Vertical reach below a position: for lava under crust, and for plumes under a player. */
    private static final int REACH_DOWN = 3;
    /** How far above a player's feet a plume still counts as near. */
    private static final int REACH_UP = 12;

    /** Chunk flora flag: tubes planted. */
    private static final int FLORA_TUBES = 4;

    /**
     * Chunk key to the earliest game time a non-close pass may plant there again.
     */
    private final Long2LongOpenHashMap nextScan = new Long2LongOpenHashMap();

    /** Positions of plumes folded in because a player was near, waiting to be returned. */
    private static final LongOpenHashSet RETRACTED = new LongOpenHashSet();

    private NetherTubeTrees() {}

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Listeners are added here, on common setup, not through the class annotation.
        NetherFloraHooks.register(INSTANCE);
        MinecraftForge.EVENT_BUS.addListener(NetherTubeTrees::onLevelTick);
        /* Static state outlives a server; drop it when the server stops. */
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent stopped) -> {
            RETRACTED.clear();
            INSTANCE.nextScan.clear();
        });
    }

    /* ================================ planting ================================ */

    @Override
    public boolean onHeatTick(ServerLevel level, LevelChunk chunk, int[] jittered,
                              boolean close, int[] budget) {
        long pos = chunk.m_7697_().m_45588_();
        NetherLedgerData data = NetherLedgerData.get(level);
        // A flagged chunk is finished and costs nothing further.
        if ((data.flora.get(pos) & FLORA_TUBES) != 0) return true;

        NetherSpreadTable config = DesignData.netherSpread();
        long now = level.m_46467_();
        // Non-close passes are throttled by floraHeavyTicks; close passes always run, and both
        // reschedule.
        if (!close && now < nextScan.getOrDefault(pos, MIN_TICK)) return false;
        nextScan.put(pos, now + config.floraHeavyTicks);

        /* Charge the shared budget for what was placed. */
        int[] cap = {Math.min(config.floraPlaceCap, budget[0])};
        // tree() lowers cap[0] as it writes, so the difference is what gets charged. With
        // budget[0] at zero every tree returns -1.
        int before = cap[0];
        boolean finished = plant(level, data, config, pos, jittered, cap);
        budget[0] -= before - cap[0];

        /* Mark the chunk done only on a close pass that planted everything. */
        if (close && finished) {
            // The tube count gets an entry even when no tree was planted, so a finished chunk
            // always has one.
            data.flora.put(pos, (byte) (data.flora.get(pos) | FLORA_TUBES));
            if (!data.tubes.containsKey(pos)) data.tubes.put(pos, 0);
            data.m_77762_();
            // The flag check above now ends every later call, so the schedule entry is no longer
            // needed.
            nextScan.remove(pos);
            return true;
        }
        return false;
    }

    /**
     * Returns false when a tree did not fit the cap; trees already written stay. A rerun draws the
     * same hashes and skips planted cells through the stem check.
     */
    static boolean plant(ServerLevel level, NetherLedgerData data, NetherSpreadTable config,
                         long pos, int[] jittered, int[] cap) {
        long seed = level.m_7328_();
        // Only the centre column of each cell is used, e.g. tubeCell 8 keeps x and z with floorMod
        // 4; floorMod keeps negative coordinates on the same grid (-4 gives 4).
        int offset = config.tubeCell / 2;
        int top = NetherSurface.topY(level);
        int bottom = NetherSurface.bottomY(level);
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        Pose pose = desiredPose(level);

        // jittered holds flat x, z pairs; a trailing odd element is ignored.
        for (int i = 0; i + 1 < jittered.length; i += 2) {
            int x = jittered[i], z = jittered[i + 1];
            if (Math.floorMod(x, config.tubeCell) != offset) continue;
            if (Math.floorMod(z, config.tubeCell) != offset) continue;

            double grove = grove(seed, x, z, config);
            if (grove <= 0) continue;

            /* A first cut against the larger density, before the column is searched. */
            double place = NetherGround.hash01(seed, x, 0, z, SALT_CELL);
            // The same place value is tested again below, so this cut only rejects columns that
            // the final check would reject too.
            if (place >= Math.max(config.tubeDensityLava, config.tubeDensityDry) * grove) continue;

            /* One tree per grid column at most. */
            for (int y = top; y > bottom; y--) {
                BlockState state = level.m_8055_(mpos.m_122178_(x, y, z));
                if (NetherLava.isCrust(state)) {
                    /* A stem above the crust means this cell is already planted. */
                    if (level.m_8055_(mpos.m_122178_(x, y + 1, z)).m_60713_(ModBlocks.TUBE_TREE_STEM.get()))
                        break;
                    // Crust with no room above, e.g. under an overhang: keep falling to lower
                    // crust.
                    if (!roomFor(level.m_8055_(mpos.m_122178_(x, y + 1, z)))) continue;
                    // Break after this test: each column gets one decision, at the highest crust
                    // with room above.
                    if (place >= (lavaBelow(level, mpos, x, y, z)
                            ? config.tubeDensityLava : config.tubeDensityDry) * grove)
                        break;

                    int placed = tree(level, config, seed, x, y, z, pose, cap);
                    // Out of budget: the whole pass stops unfinished.
                    if (placed < 0) return false;
                    if (placed > 0) {
                        // Zero means no room for the middle stem; the column is still done.
                        data.tubes.addTo(pos, 1);
                        data.m_77762_();
                    }
                    break;
                }
                /* Not crust, or crust without room above: keep falling. */
            }
        }
        return true;
    }

    /* ================================ the grove ================================ */

    /**
     * How strongly the grove noise favours trees at this column, from 0 to 1.
     */
    static double grove(long seed, int x, int z, NetherSpreadTable config) {
        // Value noise on a grid of tubeGroveScale blocks; floor keeps negative columns correct,
        // e.g. x = -1 at scale 16 gives cell -1, t = 0.9375.
        double sx = (double) x / config.tubeGroveScale;
        double sz = (double) z / config.tubeGroveScale;
        int cx = (int) Math.floor(sx), cz = (int) Math.floor(sz);
        double tx = sx - cx, tz = sz - cz;
        // Smoothstep weights 3t² - 2t³, e.g. t = 0.25 gives 0.15625, so the noise has no creases
        // at cell edges.
        double wx = tx * tx * (3 - 2 * tx), wz = tz * tz * (3 - 2 * tz);

        double g00 = NetherGround.hash01(seed, cx, 0, cz, SALT_GROVE);
        double g10 = NetherGround.hash01(seed, cx + 1, 0, cz, SALT_GROVE);
        double g01 = NetherGround.hash01(seed, cx, 0, cz + 1, SALT_GROVE);
        double g11 = NetherGround.hash01(seed, cx + 1, 0, cz + 1, SALT_GROVE);
        double v = (g00 + (g10 - g00) * wx) * (1 - wz)
                + (g01 + (g11 - g01) * wx) * wz;

        // Noise at or below tubeGroveFrom gives 0; above it is stretched to reach 1, e.g. from 0.6
        // and v 0.8 give 0.5.
        return Math.max(0, Math.min(1, (v - config.tubeGroveFrom) / (1 - config.tubeGroveFrom)));
    }

    /**
     * Whether lava lies within {@link #REACH_DOWN} blocks below the crust at this column.
     */
    static boolean lavaBelow(ServerLevel level, BlockPos.MutableBlockPos mpos, int x, int y, int z) {
        // Checks the three blocks under the crust, not the crust itself.
        for (int dy = 1; dy <= REACH_DOWN; dy++)
            if (NetherLava.isLava(level.m_8055_(mpos.m_122178_(x, y - dy, z)))) return true;
        return false;
    }

    private static boolean roomFor(BlockState state) {
        return state.m_60795_();
    }

    /* ================================ the tree ================================ */

    /**
     * One tree: a central stem and a few side stems around it, each crowned by a plume. Returns the
     * blocks it laid, {@code -1} when they did not fit the budget (the caller stops the chunk),
     * {@code 0} when the site had no room for a middle stem.
     */
    static int tree(ServerLevel level, NetherSpreadTable config, long seed,
                    int x, int y, int z, Pose pose, int[] cap) {
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        int span = config.tubeMiddleMax - config.tubeMiddleMin + 1;
        // One block of headroom is reserved for the plume, hence the probe to max + 1 and the - 1.
        // E.g. min 3, max 6, hash 0.5 give 5; headroom 4 trims it to 3.
        int middle = Math.min(config.tubeMiddleMin + (int) (NetherGround.hash01(seed, x, y, z, SALT_HEIGHT) * span),
                headroom(level, mpos, x, y, z, config.tubeMiddleMax + 1) - 1);
        if (middle < config.tubeMiddleMin) return 0;      /* no room for the middle stem */

        int want = config.tubeSidesMin + (int) (NetherGround.hash01(seed, x, y, z, SALT_SIDES)
                * (config.tubeSidesMax - config.tubeSidesMin + 1));

        /* Pick the sides first, so the whole tree is measured against the budget before anything
           is written. */
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        double[] order = new double[offsets.length];
        // Neighbours are tried in order of a seeded hash, so the same site always picks the same
        // sides.
        for (int i = 0; i < offsets.length; i++)
            order[i] = NetherGround.hash01(seed, x + offsets[i][0], y, z + offsets[i][1], SALT_PICK);

        int[] sx = new int[offsets.length], sz = new int[offsets.length], sh = new int[offsets.length];
        int sides = 0;
        boolean[] used = new boolean[offsets.length];

        // Stops once want sides are accepted or all eight neighbours were tried; rejected
        // neighbours do not count.
        for (int picked = 0; picked < offsets.length && sides < want; picked++) {
            int best = -1;
            for (int i = 0; i < offsets.length; i++)
                if (!used[i] && (best < 0 || order[i] < order[best])) best = i;
            used[best] = true;

            int ox = x + offsets[best][0], oz = z + offsets[best][1];
            // A side stem needs crust at the same y as the middle stem.
            if (!NetherLava.isCrust(level.m_8055_(mpos.m_122178_(ox, y, oz)))) continue;

            int want_s = config.tubeSideMin + (int) (NetherGround.hash01(seed, ox, y, oz, SALT_SIDE_H)
                    * (config.tubeSideMax - config.tubeSideMin + 1));
            // Sides stay shorter than the middle, but never below tubeSideMin, so a short middle
            // still allows minimum sides.
            int cap_s = Math.min(want_s, Math.max(config.tubeSideMin, middle - 1));
            int h = Math.min(cap_s, headroom(level, mpos, ox, y, oz, cap_s + 1) - 1);
            if (h < config.tubeSideMin) continue;

            sx[sides] = ox; sz[sides] = oz; sh[sides] = h;
            sides++;
        }

        /* Each stem is h stem blocks plus the plume crown that tops it. */
        int blocks = middle + 1;
        for (int i = 0; i < sides; i++) blocks += sh[i] + 1;
        // All or nothing: no block is written unless the whole tree fits.
        if (blocks > cap[0]) return -1;

        column(level, mpos, x, y, z, middle, pose);
        for (int i = 0; i < sides; i++) column(level, mpos, sx[i], y, sz[i], sh[i], pose);

        cap[0] -= blocks;
        // Added to the shared flora block tally as well as to the cap.
        NetherFloraHooks.blocks += blocks;
        return blocks;
    }

    private static void column(ServerLevel level, BlockPos.MutableBlockPos mpos,
                               int x, int y, int z, int height, Pose pose) {
        BlockState stem = ModBlocks.TUBE_TREE_STEM.get().m_49966_();
        // Only the lowest stem block carries BASE.
        for (int dy = 1; dy <= height; dy++)
            NetherGround.put(level, mpos.m_122178_(x, y + dy, z),
                    stem.m_61124_(TubeTreeStemBlock.BASE, dy == 1));

        NetherGround.put(level, mpos.m_122178_(x, y + height + 1, z),
                ModBlocks.TUBE_TREE_PLUME.get().m_49966_().m_61124_(TubeTreePlumeBlock.POSE, pose));
    }

    /**
     * Counts consecutive roomy blocks above y, stopping at max.
     */
    private static int headroom(ServerLevel level, BlockPos.MutableBlockPos mpos,
                                int x, int y, int z, int max) {
        int n = 0;
        while (n < max && roomFor(level.m_8055_(mpos.m_122178_(x, y + 1 + n, z)))) n++;
        return n;
    }

    /* ================================ sinking ================================ */

    /**
     * Extends the stem standing on {@code topY} down into a lake: the old base loses its base flag and
     * waterlogged stems fill from just above {@code sink} up to {@code topY}. Returns the blocks
     * written, {@code 0} when no stem stands there.
     */
    static int sinkInto(ServerLevel level, int rootX, int rootZ, int topY, int sink) {
        // The root is the block just above topY.
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(rootX, topY + 1, rootZ);
        BlockState root = level.m_8055_(mpos);
        if (!root.m_60713_(ModBlocks.TUBE_TREE_STEM.get())) return 0;

        int changed = 0;
        NetherGround.put(level, mpos, root.m_61124_(TubeTreeStemBlock.BASE, false));
        changed++;

        BlockState filler = ModBlocks.TUBE_TREE_STEM.get().m_49966_()
                .m_61124_(TubeTreeStemBlock.WATERLOGGED, true);
        // Writes sink + 1 through topY, so the base moves to sink + 1. E.g. topY 40 and sink 35
        // write five fillers, six blocks in all; with sink at or above topY only the root is
        // rewritten.
        for (int y = sink + 1; y <= topY; y++) {
            NetherGround.put(level, mpos.m_122178_(rootX, y, rootZ),
                    filler.m_61124_(TubeTreeStemBlock.BASE, y == sink + 1));
            changed++;
        }
        return changed;
    }

    static boolean isStem(BlockState state) {
        return state.m_60713_(ModBlocks.TUBE_TREE_STEM.get());
    }

    /* ================================ behaviour ================================ */

    /**
     * The pose the day cycle and the moon give: open outside the night, closed at night, spitting on
     * a full-moon night.
     */
    public static Pose desiredPose(ServerLevel level) {
        // Time comes from the level m_129783_ returns, not from this level.
        long time = level.m_7654_().m_129783_().m_46468_();
        long dayTime = Math.floorMod(time, 24000L);
        // Night spans 13000 to 22999 of each 24000-tick day, e.g. time 37000 gives 13000, night.
        boolean night = dayTime >= 13000L && dayTime < 23000L;
        if (!night) return Pose.OPEN;

        return SporeField.fullMoon(time) ? Pose.SPITTING : Pose.CLOSED;
    }

    /**
     * Brings a plume to its current pose, or folds it in while a player is near.
     */
    public static void settle(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.m_60713_(ModBlocks.TUBE_TREE_PLUME.get())) return;

        int retract = DesignData.netherSpread().tubeRetractRadius;
        // One block wider than the scan radius in retractAround: a plume folded there stays folded
        // until the player is beyond radius + 1.
        Pose desired = retract > 0 && playerNear(level, pos, retract + 1)
                ? Pose.RETRACTED : desiredPose(level);

        // Recorded so returnAway brings it back later.
        if (desired == Pose.RETRACTED) RETRACTED.add(pos.m_121878_());

        if (state.m_61143_(TubeTreePlumeBlock.POSE) != desired)
            level.m_7731_(pos, state.m_61124_(TubeTreePlumeBlock.POSE, desired), Block.UPDATE_CLIENTS);
    }

    private static boolean playerNear(ServerLevel level, BlockPos pos, double radius) {
        for (ServerPlayer player : level.m_6907_())
            if (!player.m_5833_() && player.m_6084_()
                    && near(player.m_20185_(), player.m_20186_(), player.m_20189_(), pos, radius))
                return true;
        return false;
    }

    /**
     * Within the radius horizontally, and from {@link #REACH_DOWN} below to {@link #REACH_UP} above
     * the player's feet.
     */
    private static boolean near(double px, double py, double pz, BlockPos pos, double radius) {
        double dx = pos.m_123341_() + 0.5 - px;
        double dz = pos.m_123343_() + 0.5 - pz;
        // Vertical distance counts whole blocks from the player's feet; horizontal distance is
        // measured to the block centre.
        double rise = pos.m_123342_() - Math.floor(py);
        return dx * dx + dz * dz <= radius * radius
                && rise >= -REACH_DOWN && rise <= REACH_UP;
    }

    /**
     * Retracts plumes around players in reached chunks, and periodically returns plumes whose
     * players have left.
     */
    static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !NetherLedger.active(level)) return;

        long time = level.m_46467_();
        int retract = DesignData.netherSpread().tubeRetractRadius;
        // With retract at 0 no scan runs, and the return pass below restores every recorded plume
        // at once.
        if (retract > 0 && time % SCAN_TICKS == 0) {
            NetherLedgerData data = NetherLedgerData.get(level);
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_5833_() || !player.m_6084_()) continue;
                if (!anyReached(data, player.m_146903_(), player.m_146907_(), retract)) continue;
                retractAround(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), retract);
            }
        }

        if (time % RETURN_TICKS == 0) returnAway(level, retract);
    }

    private static boolean anyReached(NetherLedgerData data, int blockX, int blockZ, int radius) {
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sz = -1; sz <= 1; sz += 2) {
                // Only the four corner points of the square around the player are checked against
                // reached chunks.
                if (data.isReached(ChunkPos.m_45589_((blockX + sx * radius) >> 4, (blockZ + sz * radius) >> 4)))
                    return true;
            }
        return false;
    }

    public static int retractAround(ServerLevel level, double px, double py, double pz, int radius) {
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        int cx = (int) Math.floor(px), cy = (int) Math.floor(py), cz = (int) Math.floor(pz);
        int retracted = 0;

        // A box scan narrowed to the near() shape; returns how many plumes changed.
        for (int x = cx - radius; x <= cx + radius; x++)
            for (int z = cz - radius; z <= cz + radius; z++)
                for (int y = cy - REACH_DOWN; y <= cy + REACH_UP; y++) {
                    mpos.m_122178_(x, y, z);
                    if (!near(px, py, pz, mpos, radius)) continue;

                    BlockState state = level.m_8055_(mpos);
                    if (!state.m_60713_(ModBlocks.TUBE_TREE_PLUME.get())) continue;
                    if (state.m_61143_(TubeTreePlumeBlock.POSE) == Pose.RETRACTED) continue;

                    level.m_7731_(mpos, state.m_61124_(TubeTreePlumeBlock.POSE, Pose.RETRACTED),
                            Block.UPDATE_CLIENTS);
                    // Keyed by packed position; a plume already folded is neither set again nor
                    // added.
                    RETRACTED.add(mpos.m_121878_());
                    retracted++;
                }
        return retracted;
    }

    /**
     * Returns retracted plumes to their current pose once no player is near. Entries whose chunk is
     * unloaded or whose plume is gone are dropped.
     */
    public static void returnAway(ServerLevel level, int retract) {
        if (RETRACTED.isEmpty()) return;

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        LongIterator it = RETRACTED.iterator();
        while (it.hasNext()) {
            mpos.m_122188_(it.nextLong());
            // Entries in unloaded chunks are dropped, not kept for later.
            if (!level.m_46749_(mpos)) {
                it.remove();
                continue;
            }

            BlockState state = level.m_8055_(mpos);
            if (!state.m_60713_(ModBlocks.TUBE_TREE_PLUME.get())) {
                it.remove();
                continue;
            }
            if (retract > 0 && playerNear(level, mpos, retract + 1)) continue;

            // Removed before the pose is set, so each entry returns a plume once.
            it.remove();
            Pose pose = desiredPose(level);
            if (state.m_61143_(TubeTreePlumeBlock.POSE) != pose)
                level.m_7731_(mpos, state.m_61124_(TubeTreePlumeBlock.POSE, pose), Block.UPDATE_CLIENTS);
        }
    }

    /* ================================ test access ================================ */

    public static int plantForTests(ServerLevel level, long chunkPos) {
        NetherLedgerData data = NetherLedgerData.get(level);
        int before = data.tubes.get(chunkPos);
        // Runs plant with an unlimited cap and returns the change in the chunk's tree count.
        int[] jittered = NetherJitter.ownedColumns(level.m_7328_(), new ChunkPos(chunkPos),
                DesignData.netherSpread().edgeJitterBlocks, DesignData.netherSpread().edgeJitterScale);
        plant(level, data, DesignData.netherSpread(), chunkPos, jittered, new int[]{Integer.MAX_VALUE});
        return data.tubes.get(chunkPos) - before;
    }

    public static double groveForTests(ServerLevel level, int blockX, int blockZ) {
        return grove(level.m_7328_(), blockX, blockZ, DesignData.netherSpread());
    }

    public static void clearForTests() {
        RETRACTED.clear();
        INSTANCE.nextScan.clear();
    }
}
