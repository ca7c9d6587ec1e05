/*
 * Turns the amount of open, sky-lit air lying below the surrounding ground in each overworld chunk
 * into a 0..1 spore source strength, and reports it to SporeFieldServer.onMouthMeasured. A chunk
 * load puts a deadline into PENDING. Each overworld tick moves expired chunks to READY, adds one
 * spiral offset around every player when the remeasure interval fires, and then measures READY
 * chunks while TickBudget allows. Measuring runs groundTop per column, then groundAround per
 * column, then counts sky-lit air down to depthBlocks. The queues and the counter are static and
 * are cleared when the server stops.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import it.unimi.dsi.fastutil.longs.Long2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 洞窟の口（周囲の地面より下で空が見える空気）をチャンクごとに測り、
 * その量を {@link SporeFieldServer} へ胞子の供給源として渡す。
 *
 * 計測はオーバーワールドのチャンクロード後に遅延を置いて行い、定期的にプレイヤー周囲を
 * 渦巻き順で再計測する。1 tick あたりの計測数は {@link TickBudget} で抑える。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaveMouths {
    /** チャンク→計測可能になる tick。挿入順＝期限順 */
    private static final Long2LongLinkedOpenHashMap PENDING = new Long2LongLinkedOpenHashMap();
    /** 計測待ちのチャンク */
    private static final LongLinkedOpenHashSet READY = new LongLinkedOpenHashSet();
    /**
     * Position in the offsets ring. It advances by one each time the remeasure fires, and floorMod
     * keeps the index in range even after the int wraps negative.
     */
    private static int spiral;

    private CaveMouths() {
    }

    @SubscribeEvent
    public static void onChunkLoad(final ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }
        if (!(event.getChunk() instanceof LevelChunk chunk) || !DesignData.sporeField().enabled()) {
            return;
        }
        long key = chunk.m_7697_().m_45588_();
        // A chunk already waiting in either queue keeps its place, so reloading it neither
        // duplicates the key nor pushes its deadline back.
        if (!PENDING.containsKey(key) && !READY.contains(key)) {
            PENDING.put(key, level.m_46467_() + DesignData.sporeField().mouthLoadDelayTicks());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(final LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }
        SporeFieldTable table = DesignData.sporeField();
        if (!table.enabled()) {
            return;
        }
        long now = level.m_46467_();
        // 遅延が明けたチャンクを計測待ちへ移す
        while (!PENDING.isEmpty() && PENDING.get(PENDING.firstLongKey()) <= now) {
            READY.add(PENDING.firstLongKey());
            PENDING.removeFirstLong();
        }
        // 定期再計測: 各プレイヤーの周囲から渦巻き順に 1 チャンクずつ
        if (table.mouthRemeasureTicks() > 0 && now % table.mouthRemeasureTicks() == 0L && !level.m_6907_().isEmpty()) {
            int[][] ring = offsets(table.mouthRemeasureRadius());
            int[] offset = ring[Math.floorMod(spiral++, ring.length)];
            for (ServerPlayer player : level.m_6907_()) {
                // Every player gets the same offset, applied to their own chunk. The >> 4 shift
                // floors block coordinates to chunk coordinates, so block -1 maps to chunk -1.
                READY.add(ChunkPos.m_45589_((player.m_146903_() >> 4) + offset[0], (player.m_146907_() >> 4) + offset[1]));
            }
        }
        if (READY.isEmpty() || !TickBudget.mayStart(PerfJob.SPORE_CAVE_MOUTHS)) {
            return;
        }
        long t0 = TickBudget.begin();
        int n = 0;
        try {
            // n == 0 lets the first measurement run even with no time left. Because n counts only
            // measured chunks, unavailable chunks skipped before it do not use up that allowance.
            while (!READY.isEmpty() && (n == 0 || TickBudget.timeLeft())) {
                long key = READY.removeFirstLong();
                int chunkX = ChunkPos.m_45592_(key);
                int chunkZ = ChunkPos.m_45602_(key);
                // A chunk that is not available now gives null, and its key is dropped rather than
                // requeued. A later load or remeasure can queue it again.
                LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }
                SporeFieldServer.onMouthMeasured(chunkX, chunkZ,
                        measure(level, chunk, table.mouthScanDepth(), table.mouthFullCells()));
                ++n;
            }
        } finally {
            // The finally block reports the work to TickBudget even if measuring throws; in that
            // case measured is not updated.
            TickBudget.end(PerfJob.SPORE_CAVE_MOUTHS, t0, n);
        }
        measured += n;
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        PENDING.clear();
        READY.clear();
        measured = 0;
    }

    /**
     * Total chunks measured since the server started, reset on stop and read through
     * measuredCount.
     */
    private static volatile int measured;

    /** 半径内のチャンクオフセットを中心からの距離順に並べたもの（半径が変わったときだけ作り直す） */
    private static int[][] offsets(final int radius) {
        // With radius 1, only (0,0) and the four edge neighbours are kept, because corners have
        // dx²+dz² = 2 > 1. That gives five offsets.
        if (radius != lastRadius) {
            List<int[]> ring = new ArrayList<int[]>();
            for (int dz = -radius; dz <= radius; ++dz) {
                for (int dx = -radius; dx <= radius; ++dx) {
                    if (dx * dx + dz * dz <= radius * radius) {
                        ring.add(new int[]{dx, dz});
                    }
                }
            }
            // List.sort is stable, so offsets at equal distance keep their loop order (dz outer,
            // dx inner), and the centre comes first.
            ring.sort(Comparator.comparingInt(o -> o[0] * o[0] + o[1] * o[1]));
            spiralOffsets = ring.toArray(new int[0][]);
            lastRadius = radius;
        }
        return spiralOffsets;
    }

    private static int[][] spiralOffsets = new int[0][];
    /**
     * -1 forces a build on the first call for any non-negative radius.
     */
    private static int lastRadius = -1;

    /** 1chunk の口面積を胞子強度 0..1 へ測る */
    public static float measure(final ServerLevel level, final LevelChunk chunk, final int depthBlocks, final int fullCells) {
        int count = countMouthCells(level, chunk, depthBlocks);
        // With fullCells 120, a count of 30 gives 0.25 and a count of 300 is clamped to 1.0. A
        // fullCells of 0 or less is treated as 1.
        return Math.min(1.0F, (float) count / Math.max(1, fullCells));
    }

    /** 各列で周囲の地面から depthBlocks 下までにある、空が見える空気セルの数 */
    public static int countMouthCells(final ServerLevel level, final LevelChunk chunk, final int depthBlocks) {
        final int bottom = level.m_141937_();
        final int baseX = chunk.m_7697_().m_45604_();
        final int baseZ = chunk.m_7697_().m_45605_();
        // 各列の地面高さを先に求める
        int[] h = new int[256];
        // Column heights go in h at index z * 16 + x, so groundAround can read neighbour columns
        // without touching the world.
        for (int z = 0; z < 16; ++z) {
            for (int x = 0; x < 16; ++x) {
                int wx = baseX + x, wz = baseZ + z;
                // The heightmap is read with chunk-local x and z, while groundTop walks world
                // positions.
                int mb = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                h[z << 4 | x] = groundTop(chunk, wx, mb, wz, bottom);
            }
        }
        int cells = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; ++z) {
            for (int x = 0; x < 16; ++x) {
                int g = groundAround(h, x, z);
                // yLo is exclusive. Ground 70 with depthBlocks 8 scans y 70 down to 63, which is
                // eight cells, and never goes below the world bottom plus one.
                int yLo = Math.max(bottom, g - depthBlocks);
                for (int y = g; y > yLo; --y) {
                    cursor.m_122178_(baseX + x, y, baseZ + z);
                    // A cell counts only if it is air and its sky light is above 0, so dark
                    // enclosed air adds nothing.
                    if (chunk.m_8055_(cursor).m_60795_() && level.m_45517_(LightLayer.SKY, cursor) > 0) {
                        ++cells;
                    }
                }
            }
        }
        return cells;
    }

    /** 4 方向それぞれチャンク内 3 マス先までの最高地面を取り、その最小を周囲の地面とする。隣が無ければ自身の値 */
    static int groundAround(final int[] h, final int x, final int z) {
        int ground = Integer.MAX_VALUE;
        final int[] dx = {1, -1, 0, 0};
        final int[] dz = {0, 0, 1, -1};
        for (int i = 0; i < 4; ++i) {
            // A direction that leaves the chunk on its first step keeps v at MIN_VALUE and is
            // ignored. For example, if the east rims are 60, 64 and 62, east gives 64; with west
            // 70, north 66 and south 68, the ground is 64, the lowest of the four per-direction
            // maxima.
            int v = Integer.MIN_VALUE;
            for (int s = 1; s <= 3; ++s) {
                int nx = x + dx[i] * s, nz = z + dz[i] * s;
                if (nx < 0 || nx > 15 || nz < 0 || nz > 15) {
                    break;
                }
                v = Math.max(v, h[nz << 4 | nx]);
            }
            if (v != Integer.MIN_VALUE) {
                ground = Math.min(ground, v);
            }
        }
        return ground == Integer.MAX_VALUE ? h[z << 4 | x] : ground;
    }

    /** mbTop から下へ、木の部分を除いた固体ブロックを最大 200 段探してその高さを返す */
    public static int groundTop(final BlockGetter level, final int x, final int mbTop, final int z, final int bottom) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, mbTop, z);
        int dip = 0;
        // Stops after 200 steps or once y reaches bottom, and bottom itself is never tested.
        while (dip < 200 && cursor.m_123342_() > bottom) {
            BlockState state = level.m_8055_(cursor);
            // Tree parts and air are skipped, and the state must also pass m_280555_. The first
            // block from the top that meets all three conditions is the ground.
            if (!TreeCanopyGroundFinder.isTreePart(state) && !state.m_60795_() && state.m_280555_()) {
                return cursor.m_123342_();
            }
            ++dip;
            cursor.m_122184_(0, -1, 0);
        }
        return mbTop; // 見つからなければ開始高さのまま
    }

    /** ワールド座標 (x, z) の地面高さ */
    public static int groundTop(final Level level, final int x, final int z) {
        // The heightmap value is the y just above the top blocking block, so 1 is subtracted to
        // start the scan on that block.
        return groundTop(level, x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z, level.m_141937_());
    }

    /** 計測を終えたチャンク数 */
    public static int measuredCount() {
        return measured;
    }
}
