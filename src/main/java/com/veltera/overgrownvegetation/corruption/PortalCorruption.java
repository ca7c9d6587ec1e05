/*
 * Spreads corruption across portals as queued work, handling one item per server tick.
 * Block-contact hooks queue three kinds of work: crossing a Blocks.f_50142_ portal, converting an
 * end frame ring, and the one-time arrival in f_46430_. In-memory state (QUEUE, QUEUED, endQueued)
 * prevents duplicate entries until an item is processed, and is cleared when the server stops or
 * on reset. Persistent state is read and written through PortalCorruptionData: infected portal
 * corners, linked portal pairs and whether the end was reached. Separately, travel and join events
 * record which portal an entity left from and which one it arrived at, and link the two as a pair.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.OvergrownEndPortalFrameBlock;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.PortalTable;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.BlockUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * ポータルを越えた侵食。侵食がネザーポータルやエンドポータル枠に触れると、
 * もう一方の世界へ広げる。デザインデータと難易度スイッチで切り替える。
 *
 * <p>仕事はキューに積み、1回のサーバーtickでは1件だけ処理する。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PortalCorruption {

    private PortalCorruption() {
    }

    /** ポータルの矩形を探すときの最大の一辺。 */
    private static final int PORTAL_SCAN = 21;

    /** キューに積む仕事の種類。 */
    private enum Kind {
        /** ネザーポータルの向こう側へ越える */
        NETHER,
        /** エンドポータル枠の輪を腫瘍に置き換える */
        RING,
        /** 森がエンドへ着く */
        END
    }

    /**
     * The anchor is the deduplication key: for NETHER items it is the portal rectangle's corner,
     * and for RING and END items it is the touched frame block. END items carry the same anchor as
     * a RING item but are deduplicated through endQueued instead of QUEUED.
     */
    private record Pending(ResourceKey<Level> dimension, BlockPos portal, Kind kind, GlobalPos anchor) {
        /** エンドの仕事は同時に一つだけ積む。 */
        boolean end() {
            // processOne's finally block uses this to decide which deduplication guard to release.
            return kind == Kind.END;
        }
    }

    /**
     * 1件の処理結果。
     *
     * <p>{@code created}は出口ポータルを新しく作った、または輪が開いたかどうか。
     * {@code placed}は置き換えた枠の数や塗るチャンクの数。</p>
     */
    public record Result(GlobalPos from, GlobalPos to, boolean created, int placed) {
    }

    /**
     * FIFO queue of work. Every non-END item's anchor is in QUEUED from when it is added until
     * processOne's finally removes it, and endQueued is true while an END item is waiting.
     */
    private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();
    private static final Set<GlobalPos> QUEUED = new HashSet<>();
    private static boolean endQueued;

    // ---------- 仕事の積み込み ----------

    /** ネザーポータル経路: 枠がネザーポータルに接していれば仕事を積む。 */
    static boolean interceptNetherFrame(ServerLevel level, BlockPos pos, BlockState state) {
        // Returns false only when the block is not a portal frame or touches no f_50142_ block.
        // Otherwise it returns true, even when the feature is off or nothing gets queued.
        if (!state.isPortalFrame(level, pos)) {
            return false;
        }
        BlockPos portal = adjacent(level, pos, s -> s.m_60713_(Blocks.f_50142_));
        if (portal == null) {
            return false;
        }
        PortalTable portalTable = DesignData.portal();
        // Both the design table's flag and the per-world PORTAL_CROSSING switch must be on.
        if (!portalTable.enabled() || !WorldDifficultyData.on(level.m_7654_(), DifficultySetting.PORTAL_CROSSING)) {
            return true;
        }
        if (level.m_46472_() == Level.f_46429_ && !portalTable.backflow()) {
            // ネザー側から越えるのは backflow が有効な時だけ
            return true;
        }
        // Using the rectangle's corner means every block touching the same portal maps to one key.
        // For example, two frame blocks beside one 2x3 portal queue a single item.
        GlobalPos anchor = GlobalPos.m_122643_(level.m_46472_(), portalRect(level, portal).f_124348_.m_7949_());
        // Skips a portal that is already queued or already recorded as infected.
        if (!QUEUED.contains(anchor) && !PortalCorruptionData.get(level.m_7654_()).isInfected(anchor)) {
            QUEUED.add(anchor);
            QUEUE.add(new Pending(level.m_46472_(), portal.m_7949_(), Kind.NETHER, anchor));
        }
        return true;
    }

    /** エンドポータル経路: エンド以外で、エンドポータル／枠に接していれば仕事を積む。 */
    static void noticeEndFrame(ServerLevel level, BlockPos pos, BlockState state) {
        // Only blocks in those two tags or the two listed blocks can trigger this, and never
        // inside f_46430_.
        if (level.m_46472_() == Level.f_46430_ || !mayTouchEndFrame(state)) {
            return;
        }
        PortalTable portalTable = DesignData.portal();
        if (!portalTable.enabled() || !WorldDifficultyData.on(level.m_7654_(), DifficultySetting.PORTAL_CROSSING)) {
            return;
        }
        // When needEye is set, a vanilla f_50258_ frame counts only if its f_53043_ property is
        // true. f_50257_ and overgrown frames always count.
        boolean needEye = portalTable.endFrameNeedsEye();
        BlockPos frame = adjacent(level, pos, s -> s.m_60713_(Blocks.f_50257_)
                || s.m_60713_(ModBlocks.OVERGROWN_END_PORTAL_FRAME.get())
                || (s.m_60713_(Blocks.f_50258_) && (!needEye || s.m_61143_(EndPortalFrameBlock.f_53043_))));
        if (frame == null) {
            return;
        }
        // The anchor is the frame block itself, not the ring's centre, so touching different
        // frames of one ring can queue separate RING items.
        GlobalPos anchor = GlobalPos.m_122643_(level.m_46472_(), frame.m_7949_());
        // A RING item is queued only for a vanilla frame. QUEUED.add returns false for a
        // duplicate, which skips it.
        if (level.m_8055_(frame).m_60713_(Blocks.f_50258_) && QUEUED.add(anchor)) {
            QUEUE.add(new Pending(level.m_46472_(), frame.m_7949_(), Kind.RING, anchor));
        }
        // At most one END item can wait at a time, and none is queued once the data records the
        // end as reached.
        if (!endQueued && !PortalCorruptionData.get(level.m_7654_()).endReached()) {
            endQueued = true;
            QUEUE.add(new Pending(level.m_46472_(), frame.m_7949_(), Kind.END, anchor));
        }
    }

    /**
     * Matches both vanilla and overgrown frames, so a partly converted ring still gives its full
     * bounds.
     */
    private static boolean isEndFrame(BlockState state) {
        return state.m_60713_(Blocks.f_50258_) || state.m_60713_(ModBlocks.OVERGROWN_END_PORTAL_FRAME.get());
    }

    /** エンドポータル枠に触れうるブロックか。 */
    private static boolean mayTouchEndFrame(BlockState state) {
        return state.m_204336_(BlockTags.f_13091_) || state.m_204336_(BlockTags.f_13030_)
                || state.m_60713_(Blocks.f_49991_) || state.m_60713_(Blocks.f_50259_);
    }

    /** 6方向に隣接するブロックのうち、述語を満たす最初の位置を返す。読み込まれていない場所は見ない。 */
    @Nullable
    private static BlockPos adjacent(Level level, BlockPos pos, Predicate<BlockState> test) {
        // One mutable position is reused for all six checks. The match is copied with m_7949_
        // before returning because the next step would overwrite it.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // When several neighbours match, the order of Direction.values() decides which one wins.
        for (Direction direction : Direction.values()) {
            at.m_122159_(pos, direction);
            // The loaded check runs first, so block states in unloaded chunks are never read.
            if (ChunkEdgeGuard.isLoaded(level, at) && test.test(level.m_8055_(at))) {
                return at.m_7949_();
            }
        }
        return null;
    }

    /**
     * Measures the portal along the axis given by its f_54904_ property, or X if the property is
     * absent, and along Y, up to 21 blocks each. Only blocks whose state equals the starting state
     * exactly are counted. Callers use the corner f_124348_ as a stable key.
     */
    private static BlockUtil.FoundRectangle portalRect(Level level, BlockPos inside) {
        BlockState state = level.m_8055_(inside);
        return BlockUtil.m_124334_(inside,
                state.m_61145_(NetherPortalBlock.f_54904_).orElse(Direction.Axis.X),
                PORTAL_SCAN, Direction.Axis.Y, PORTAL_SCAN, p -> level.m_8055_(p) == state);
    }

    /** そばのネザーポータルを探し、その矩形の角を返す。 */
    @Nullable
    static BlockPos portalAnchorNear(Level level, BlockPos at) {
        // Scans a 5x6x5 box (150 positions) around the point and measures the first f_50142_ block
        // it finds.
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-2, -2, -2), at.m_7918_(2, 3, 2))) {
            if (level.m_8055_(p).m_60713_(Blocks.f_50142_)) {
                return portalRect(level, p).f_124348_.m_7949_();
            }
        }
        return null;
    }

    // ---------- ポータルでの行き来 ----------
    //
    // オーバーワールドとネザーを行き来したエンティティを覚えておき、
    // 着いた先のポータルと出発したポータルを組にする。

    private static final Map<UUID, Object[]> TRAVELING = new HashMap<>();

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel from)) {
            return;
        }
        ResourceKey<Level> to = event.getDimension();
        // Only trips between f_46428_ and f_46429_ are tracked. netherUp is true when leaving
        // f_46428_.
        boolean netherUp = from.m_46472_() == Level.f_46428_ && to == Level.f_46429_;
        boolean netherDown = from.m_46472_() == Level.f_46429_ && to == Level.f_46428_;
        if (!netherUp && !netherDown) {
            return;
        }
        // The departure corner is found near the entity's feet. An entity with no portal nearby is
        // not tracked.
        BlockPos inPortal = portalAnchorNear(from, event.getEntity().m_20183_());
        if (inPortal == null) {
            return;
        }
        // Once there are more than 256 pending journeys, all of them are dropped before adding the
        // new one.
        if (TRAVELING.size() > 256) {
            TRAVELING.clear(); // 溜まりすぎたら捨てる
        }
        // The entry holds {Boolean netherUp, BlockPos departure corner}, and onArrive casts the
        // values back in that order.
        TRAVELING.put(event.getEntity().m_20148_(), new Object[] {netherUp, inPortal});
    }

    @SubscribeEvent
    public static void onArrive(EntityJoinLevelEvent event) {
        if (TRAVELING.isEmpty() || !(event.getLevel() instanceof ServerLevel to)) {
            return;
        }
        // Removing the entry means a journey is used at most once, even when the checks below
        // reject it.
        Object[] journey = TRAVELING.remove(event.getEntity().m_20148_());
        if (journey == null) {
            return;
        }
        boolean netherUp = (boolean) journey[0];
        // The journey counts only if the entity joined the level it was heading for.
        if (to.m_46472_() != (netherUp ? Level.f_46429_ : Level.f_46428_)) {
            return;
        }
        BlockPos from = (BlockPos) journey[1];
        BlockPos arrived = event.getEntity().m_20183_();
        // The portal search and pairing run as a task on the server's executor, after this join
        // handler has returned.
        to.m_7654_().execute(() -> {
            BlockPos toAnchor = portalAnchorNear(to, arrived);
            if (toAnchor == null) {
                return;
            }
            PortalCorruptionData data = PortalCorruptionData.get(to.m_7654_());
            // addPair always receives the f_46428_-side corner first and the f_46429_-side corner
            // second, the same order crossNether uses.
            if (netherUp) {
                data.addPair(from, toAnchor);
            } else {
                data.addPair(toAnchor, from);
            }
        });
    }

    // ---------- 1tickに1件 ----------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // While the switch is off, queued items wait rather than being dropped.
        if (CorruptionSwitch.isOff()) {
            return;
        }
        // Only one item per tick, so a burst of contacts spreads its work over several ticks.
        if (!QUEUE.isEmpty()) {
            processOne(event.getServer());
        }
    }

    /**
     * Clears only in-memory queue state; persisted data is kept.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        QUEUE.clear();
        QUEUED.clear();
        endQueued = false;
    }

    /** 積まれている仕事の件数。 */
    public static int queuedCount() {
        return QUEUE.size();
    }

    /** コマンド用: 積まれた仕事を全部いま処理し、得られた結果を返す。 */
    public static List<Result> processAllNow(MinecraftServer server) {
        List<Result> results = new ArrayList<>();
        // processOne polls an item on every call, so the queue shrinks each pass. Skipped or
        // failed items return null and are left out of the list.
        while (!QUEUE.isEmpty()) {
            Result result = processOne(server);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }

    @Nullable
    private static Result processOne(MinecraftServer server) {
        Pending pending = QUEUE.poll();
        if (pending == null) {
            return null;
        }
        // A RuntimeException is logged and the item dropped, not retried.
        try {
            return switch (pending.kind()) {
                case NETHER -> crossNether(server, pending);
                case RING -> openRing(server, pending);
                case END -> reachEnd(server, pending);
            };
        } catch (RuntimeException e) {
            OvergrownVegetation.LOGGER.error("ポータルを越えた侵食の処理に失敗しました: {}", pending, e);
            return null;
        } finally {
            // Runs whether the item succeeded, returned null or threw, so the same portal or ring
            // can be queued again later.
            if (pending.end()) {
                endQueued = false;
            } else {
                QUEUED.remove(pending.anchor());
            }
        }
    }

    /** コマンド用: 指定したネザーポータルをすぐに越えさせる。 */
    @Nullable
    public static Result infectNow(ServerLevel level, BlockPos portal) {
        // Runs immediately, bypassing the queue and QUEUED. Returns null when the position is not
        // an f_50142_ block.
        if (!level.m_8055_(portal).m_60713_(Blocks.f_50142_)) {
            return null;
        }
        GlobalPos anchor = GlobalPos.m_122643_(level.m_46472_(), portalRect(level, portal).f_124348_.m_7949_());
        return crossNether(level.m_7654_(), new Pending(level.m_46472_(), portal.m_7949_(),
                Kind.NETHER, anchor));
    }

    // ---------- 実処理 ----------

    @Nullable
    private static Result crossNether(MinecraftServer server, Pending pending) {
        ServerLevel home = server.m_129880_(pending.dimension());
        if (home == null) {
            return null;
        }
        BlockState state = home.m_8055_(pending.portal());
        // The portal may have been broken between being queued and being processed.
        if (!state.m_60713_(Blocks.f_50142_)) {
            return null; // ポータルがもう無い
        }
        BlockUtil.FoundRectangle frame = portalRect(home, pending.portal());
        // The corner is recomputed from the portal as it stands now, rather than taken from the
        // queued anchor.
        GlobalPos here = GlobalPos.m_122643_(home.m_46472_(), frame.f_124348_.m_7949_());
        PortalCorruptionData data = PortalCorruptionData.get(server);
        // Once a portal is infected it is never crossed again.
        if (data.isInfected(here)) {
            return null;
        }

        // --- 1. もう一方の世界の座標を計算する ---
        ResourceKey<Level> otherKey = home.m_46472_() == Level.f_46429_ ? Level.f_46428_ : Level.f_46429_;
        ServerLevel other = server.m_129880_(otherKey);
        if (other == null) {
            // Marking it infected even on failure stops the portal from being queued again.
            data.markInfected(here);
            return null;
        }
        WorldBorder border = other.m_6857_();
        // The ratio applies to x and z only; y is kept. With a ratio of 8, corner x 100 becomes
        // 800. The border call pulls an out-of-bounds result back inside.
        double scale = DimensionType.m_63908_(home.m_6042_(), other.m_6042_());
        // 換算先がワールドの境界の外なら内側へ詰める
        BlockPos target = border.m_187569_(
                frame.f_124348_.m_123341_() * scale, frame.f_124348_.m_123342_(), frame.f_124348_.m_123343_() * scale);
        // The home portal's axis is used if a new exit must be built.
        Direction.Axis axis = state.m_61143_(NetherPortalBlock.f_54904_);

        // --- 2. 出口を選ぶ: 既存のポータルがあればそれを使い、なければ作る ---
        Optional<BlockPos> existing = other.m_8871_()
                .m_192985_(target, otherKey == Level.f_46429_, border).map(t -> t.f_124348_);
        // For an existing portal, the search result is re-measured with portalRect so its corner
        // matches the key format used elsewhere.
        BlockUtil.FoundRectangle exit;
        boolean created;
        if (existing.isPresent()) {
            exit = portalRect(other, existing.get());
            created = false;
        } else {
            // Builds a new portal at the target. An empty result is logged and the home portal
            // marked, so it is not retried.
            Optional<BlockUtil.FoundRectangle> built = other.m_8871_().m_77666_(target, axis);
            if (built.isEmpty()) {
                OvergrownVegetation.LOGGER.warn(
                        "ポータルを越えた侵食: {} の出口を作れませんでした(ワールドの境界の外?)", here);
                data.markInfected(here);
                return null;
            }
            exit = built.get();
            created = true;
        }

        GlobalPos otherAnchor = GlobalPos.m_122643_(otherKey, exit.f_124348_.m_7949_());
        // Marking both ends keeps either portal from being queued again by interceptNetherFrame.
        data.markInfected(here);
        data.markInfected(otherAnchor);
        // オーバーワールド側とネザー側の組を保存する
        BlockPos overworldSide = otherKey == Level.f_46429_ ? here.m_122646_() : otherAnchor.m_122646_();
        BlockPos netherSide = otherKey == Level.f_46429_ ? otherAnchor.m_122646_() : here.m_122646_();
        data.addPair(overworldSide, netherSide);
        // NetherLedger is seeded from the f_46429_-side corner, but only if that level is loaded.
        ServerLevel nether = server.m_129880_(Level.f_46429_);
        if (nether != null) {
            NetherLedger.seedFromPortal(nether, netherSide);
        }

        OvergrownVegetation.LOGGER.info(
                "ポータルを越えた侵食: {} ↔ {} をつないだ(出口を{})",
                here, otherAnchor, created ? "作った" : "見つけた");
        return new Result(here, otherAnchor, created, 0);
    }

    @Nullable
    private static Result openRing(MinecraftServer server, Pending pending) {
        ServerLevel home = server.m_129880_(pending.dimension());
        if (home == null) {
            return null;
        }
        // This is the frame that was touched. The ring is searched for around it.
        BlockPos entered = pending.portal();
        List<BlockPos> frames = new ArrayList<>();
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        // 同じ高さで周囲のエンドポータル枠を集め、輪の範囲を求める
        for (BlockPos scan : BlockPos.m_121940_(entered.m_7918_(-4, 0, -4),
                entered.m_7918_(4, 0, 4))) {
            // Checks a 9x9 area (81 positions) at the frame's height only.
            if (isEndFrame(home.m_8055_(scan))) {
                frames.add(scan.m_7949_());
                minX = Math.min(minX, scan.m_123341_());
                maxX = Math.max(maxX, scan.m_123341_());
                minZ = Math.min(minZ, scan.m_123343_());
                maxZ = Math.max(maxZ, scan.m_123343_());
            }
        }
        // With no frames found, nothing is changed or logged.
        if (frames.isEmpty()) {
            return null;
        }
        int ripped = 0;
        // 12個の枠が5x5の輪に揃っていれば開く
        boolean sealed = frames.size() >= 12 && maxX - minX == 4 && maxZ - minZ == 4;
        for (BlockPos p : frames) {
            BlockState state = home.m_8055_(p);
            // Only vanilla frames are replaced, so ripped counts just this run's conversions;
            // earlier overgrown frames are skipped.
            if (!state.m_60713_(Blocks.f_50258_)) {
                continue;
            }
            // Copies the f_53042_ property into the overgrown frame's f_54117_ property, written
            // with flag 2.
            home.m_7731_(p, ModBlocks.OVERGROWN_END_PORTAL_FRAME.get().m_49966_()
                    .m_61124_(OvergrownEndPortalFrameBlock.f_54117_, state.m_61143_(EndPortalFrameBlock.f_53042_)), 2);
            ripped++;
        }
        if (sealed) {
            BlockPos.MutableBlockPos fill = new BlockPos.MutableBlockPos();
            // Fills the 3x3 interior (nine blocks) at the frame's height with f_50257_.
            for (int fx = minX + 1; fx <= maxX - 1; fx++) {
                for (int fz = minZ + 1; fz <= maxZ - 1; fz++) {
                    fill.m_122178_(fx, entered.m_123342_(), fz);
                    home.m_7731_(fill, Blocks.f_50257_.m_49966_(), 2);
                }
            }
            // 開いた合図 (1038)
            home.m_6798_(1038, new BlockPos(minX + 2, entered.m_123342_(), minZ + 2), 0);
        }
        // The centre is the midpoint of the bounds, e.g. x 0 to 4 gives 2. Integer division
        // truncates toward zero, so for x -4 to -1 it gives -2.
        GlobalPos ring = GlobalPos.m_122643_(home.m_46472_(),
                new BlockPos((minX + maxX) / 2, entered.m_123342_(), (minZ + maxZ) / 2));
        OvergrownVegetation.LOGGER.info(
                "ポータルを越えた侵食: エンドポータルの輪 {} の枠 {} 個を腫瘍に置き換えた({})",
                ring, ripped, sealed ? "開いた" : "枠が足りないので開かない");
        // Both ends of the result are the ring centre: created tells whether the ring opened, and
        // placed is the number of frames replaced.
        return new Result(ring, ring, sealed, ripped);
    }

    @Nullable
    public static Result reachEndNow(MinecraftServer server, GlobalPos anchor) {
        // Skips the queue and endQueued, but reachEnd still refuses once the end is marked as
        // reached.
        return reachEnd(server, new Pending(anchor.m_122640_(), anchor.m_122646_(), Kind.END, anchor));
    }

    @Nullable
    private static Result reachEnd(MinecraftServer server, Pending pending) {
        PortalCorruptionData data = PortalCorruptionData.get(server);
        ServerLevel end = server.m_129880_(Level.f_46430_);
        // Happens at most once per world's data. Returns null when the f_46430_ level is not
        // loaded.
        if (end == null || data.endReached()) {
            return null;
        }
        EndDragonFight fight = end.m_8586_();
        // Records whether the dragon fight was already won at this moment.
        boolean dragonDown = fight != null && fight.m_64099_();
        // The reached flag is stored before EndOvergrowth.begin, so it stays set even if begin
        // throws.
        data.markEndReached(server.m_129783_().m_46467_(), dragonDown, pending.anchor());
        // started is reported as the result's placed count.
        int started = EndOvergrowth.begin(server);
        GlobalPos centre = GlobalPos.m_122643_(Level.f_46430_, BlockPos.f_121853_);
        OvergrownVegetation.LOGGER.info(
                "ポータルを越えた侵食: 森がエンドに着いた({} から。エンドラは{}、本島の {} チャンクを塗る)",
                pending.anchor(), dragonDown ? "既に倒されていた" : "まだ倒されていない",
                started);
        return new Result(pending.anchor(), centre, false, started);
    }

    private static int seed(ServerLevel level, BlockPos pos, PortalTable table) {
        loadAround(level, pos, table.seedRadius() + (int) Math.ceil(table.seedNoise()) + 1);
        return NoisyCorruptionBurst.sphere(level, Vec3.m_82539_(pos), table.seedRadius(), table.seedNoise());
    }

    /** 半径内のチャンクを読み込む。 */
    private static void loadAround(ServerLevel level, BlockPos pos, int radius) {
        int minChunkX = pos.m_123341_() - radius >> 4;
        int maxChunkX = pos.m_123341_() + radius >> 4;
        int minChunkZ = pos.m_123343_() - radius >> 4;
        int maxChunkZ = pos.m_123343_() + radius >> 4;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                level.m_6325_(cx, cz);
            }
        }
    }

    /**
     * Clears in-memory queue state and asks EndOvergrowth and PortalCorruptionData to reset their
     * own state.
     */
    public static void reset(MinecraftServer server) {
        QUEUE.clear();
        QUEUED.clear();
        endQueued = false;
        EndOvergrowth.reset();
        PortalCorruptionData.get(server).clear();
    }
}
