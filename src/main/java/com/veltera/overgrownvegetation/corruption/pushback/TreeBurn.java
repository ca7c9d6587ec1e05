/*
 * Burns down unsupported trees. When a position is consumed, each loaded, unclaimed, non-giant log
 * around it starts a search of its connected logs. If no log in that cluster touches support or
 * the listed tags, the logs and the leaves within LEAF_REACH face steps are booked into EVENTS as
 * an ignite event and a later removal event. CLAIMED stops a position from being booked twice. The
 * level tick handler runs due events, up to PER_TICK per tick, and releases a claim once the
 * position is removed or no longer holds wood or leaves. On server start, this mod's blocks are
 * made flammable through a FireBlock method found by reflection. On server stop, every booking is
 * dropped.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 樹木の燃え落ち。原木が消えたとき、つながった原木の塊に支えがなければ、
 * 原木と周囲の葉を自作の遅延スケジューラで順に着火・消滅させる。
 * 1 tick に処理する予約の数には上限を設ける。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TreeBurn {

    /** 一度に燃え落とす原木の上限。これを超える塊は倒さない。 */
    private static final int MAX_LOGS = 320;
    /** 原木から面接続で辿る葉の最大距離。 */
    private static final int LEAF_REACH = 7;
    /** 燃やす葉の上限。 */
    private static final int MAX_LEAVES = 4096;
    /** 着火時刻のばらつき(tick)。 */
    private static final int IGNITE_STAGGER = 50;

    /** 原木・葉が着火から消えるまでの tick(基準値 + 乱数幅)。 */
    private static final int LOG_BURN = 500, LOG_BURN_RANGE = 300;
    /**
     * Worked example: a log ignites within IGNITE_STAGGER ticks of booking and vanishes LOG_BURN
     * plus a random amount bounded by LOG_BURN_RANGE after ignition, such as 500 + 120 = 620
     * ticks. A leaf uses the smaller pair the same way.
     */
    private static final int LEAF_BURN = 100, LEAF_BURN_RANGE = 100;

    /** 1 tick に処理する予約の上限。 */
    private static final int PER_TICK = 512;

    /** 火で焼ける本 MOD の草盤か。 */
    public static boolean scorches(BlockState state) {
        // Only these three mod blocks count, so vanilla grass or dirt returns false.
        return state.m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get())
                || state.m_60713_(ModBlocks.OVERGROWN_DIRT.get())
                || state.m_60713_(ModBlocks.OVERGROWN_BLOCK.get());
    }

    /**
     * 本 MOD のブロックを火の燃焼対象に登録する。原木・葉・刈れる草・草盤の順に
     * 判定し、それぞれ燃えやすさを変える。
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The cast relies on Blocks.f_50083_ holding a FireBlock. This runs on each server start
        // and walks the whole block registry.
        FireBlock fire = (FireBlock) Blocks.f_50083_;
        for (Block block : BuiltInRegistries.f_256975_) {
            // Only blocks whose registry namespace is overgrown_vegetation are changed.
            if (!"overgrown_vegetation".equals(
                    BuiltInRegistries.f_256975_.m_7981_(block).m_135827_())) continue;
            BlockState state = block.m_49966_();
            int burn;
            // The first matching test wins: a block that is both log and leaf gets 2, and brush
            // that also scorches gets 15. Spread speed is always passed as 0.
            if (state.m_204336_(BlockTags.f_13106_)) burn = 2;
            else if (isLeaf(state)) burn = 10;
            else if (state.m_204336_(ModTags.CLEARABLE_BRUSH)) burn = 15;
            else if (scorches(state)) burn = 5;
            else continue;
            setFlammable(fire, block, 0, burn);
        }
    }

    /** リフレクションで {@code FireBlock.setFlammable} を呼ぶ。見つからなければ何もしない。 */
    private static void setFlammable(FireBlock fire, Block block, int spreadSpeed, int burnOdds) {
        // If the lookup failed when the class loaded, every call does nothing here. The only
        // message is the warning logged during the lookup.
        if (SET_FLAMMABLE == null) return;
        try {
            SET_FLAMMABLE.invoke(fire, block, spreadSpeed, burnOdds);
        } catch (ReflectiveOperationException e) {
            OvergrownVegetation.LOGGER.warn(
                    "[TreeBurn] FireBlock#setFlammable を呼べない: {}", e.toString());
        }
    }

    /** 名前ではなく (Block, int, int) を取る非 static の void メソッドとして探す。 */
    @Nullable
    private static final Method SET_FLAMMABLE = findSetFlammable();

    @Nullable
    private static Method findSetFlammable() {
        // The method is matched by signature, not by name, and the first match in
        // getDeclaredMethods order is used. The JDK does not fix that order.
        for (Method m : FireBlock.class.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (m.getReturnType() == Void.TYPE && p.length == 3
                    && p[0] == Block.class && p[1] == Integer.TYPE && p[2] == Integer.TYPE
                    && !Modifier.isStatic(m.getModifiers())) {
                // setAccessible lets the call go through even when the matched method is not
                // public.
                m.setAccessible(true);
                return m;
            }
        }
        OvergrownVegetation.LOGGER.warn(
                "[TreeBurn] FireBlock#setFlammable が見つからない(この MOD のブロックは燃えにくいまま)");
        return null;
    }

    /** 自作スケジューラの 1 件。{@code ignite=true} は着火、{@code false} は消滅。 */
    private record Ev(long pos, long at, boolean ignite) {}

    /**
     * Events sit in booking order, not time order, so the tick handler scans the list for due
     * entries instead of stopping at the first future one.
     */
    private static final List<Ev> EVENTS = new ArrayList<>();
    /** 予約済みの位置。同じ位置を重複して予約しない。 */
    private static final LongOpenHashSet CLAIMED = new LongOpenHashSet();

    /** サーバ停止時に予約を全て破棄する。 */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both are cleared together. A position left in CLAIMED without events could never be
        // booked again.
        EVENTS.clear();
        CLAIMED.clear();
    }

    private TreeBurn() {}

    /** 原木タグに入るブロックか。 */
    public static boolean isWood(BlockState state) {
        return state.m_204336_(BlockTags.f_13106_);
    }

    /** 葉タグ・LeavesBlock、または本 MOD の ID に leaves を含むブロックか。 */
    public static boolean isLeaf(BlockState state) {
        // Any one of three tests qualifies: the leaves tag, a LeavesBlock subclass, or a mod block
        // whose path contains "leaves".
        if (state.m_204336_(BlockTags.f_13035_) || state.m_60734_() instanceof LeavesBlock) return true;
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return "overgrown_vegetation".equals(id.m_135827_()) && id.m_135815_().contains("leaves");
    }

    /** 木のブロック(原木か葉)か。 */
    public static boolean isTreeBlock(BlockState state) {
        return isWood(state) || isLeaf(state);
    }

    /** 幹が地面に立っているか: 真下が支え({@link #supports})になるブロック。 */
    public static boolean inGround(ServerLevel level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        // An unloaded block below counts as not grounded.
        return level.m_46749_(below) && supports(level.m_8055_(below), level, below);
    }

    /** 木のブロックが燃え尽きたとき: 原木と同じく周囲の燃え落ちを判定する({@link #onLogConsumed})。 */
    public static void onConsumed(ServerLevel level, BlockPos consumed) {
        onLogConsumed(level, consumed);
    }

    /** 木のブロックをドロップも周囲への更新もなしに消す。消した数(0 か 1)を返す。 */
    public static int removeQuietly(ServerLevel level, BlockPos pos) {
        // Non-tree blocks are left alone and count 0, so callers can add up the return values.
        if (!isTreeBlock(level.m_8055_(pos))) return 0;
        // 2 = send to clients, 16 = no neighbour shape updates (no leaf decay cascade).
        level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 18);
        return 1;
    }

    /** ID に giant を含む巨木の幹か。巨木は燃え落ちの対象にしない。 */
    private static boolean isGiant(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // Unlike isLeaf, this matches "giant" in the path of any namespace.
        return id.m_135815_().contains("giant");
    }

    /**
     * 原木が消えたとき、周囲 26 マスの未予約の原木(巨木を除く)について
     * 燃え落ちを判定する。
     */
    public static void onLogConsumed(ServerLevel level, BlockPos consumed) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    // Skipping the centre leaves the 26 surrounding positions.
                    if ((dx | dy | dz) == 0) continue;
                    BlockPos at = consumed.m_7918_(dx, dy, dz);
                    // Claimed positions are already booked to burn, and unloaded ones cannot be
                    // read, so neither starts a search. A neighbour claimed by an earlier search
                    // in this same loop is skipped here too.
                    if (CLAIMED.contains(at.m_121878_()) || !level.m_46749_(at)) continue;
                    BlockState st = level.m_8055_(at);
                    if (isWood(st) && !isGiant(st)) tryFall(level, at);
                }
    }

    /** {@code start} につながる原木の塊に支えがなければ、原木と周囲の葉の燃え落ちを予約する。 */
    private static void tryFall(ServerLevel level, BlockPos start) {
        // --- 原木の収集(26 近傍の BFS) ---
        LongOpenHashSet logs = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        // logs doubles as the visited set. Positions are added when enqueued, so each log is
        // expanded only once.
        logs.add(start.m_121878_());
        queue.enqueue(start.m_121878_());
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty()) {
            BlockPos cur = BlockPos.m_122022_(queue.dequeueLong());
            BlockState st = level.m_8055_(cur);
            // 樹皮を剥いだ原木を含む塊は倒さない
            if (BuiltInRegistries.f_256975_.m_7981_(st.m_60734_()).m_135815_().startsWith("stripped_"))
                return;
            for (Direction d : Direction.values()) {
                m.m_122159_(cur, d);
                // Every return in this search abandons the fall outright. Nothing in this class
                // tries again later.
                if (!level.m_46749_(m)) return; // 未読み込みの隣があると支えの有無が読めない
                BlockState nb = level.m_8055_(m);
                // これらのタグのブロック、または支えになるブロックに接していれば倒さない
                if (nb.m_204336_(BlockTags.f_13090_)
                        || nb.m_204336_(BlockTags.f_13039_) || nb.m_204336_(BlockTags.f_13096_)
                        || nb.m_204336_(BlockTags.f_13097_)
                        || supports(nb, level, m)) return;
            }
            // Growth uses all 26 neighbours, including the centre, which is already in logs. The
            // support test above uses only the 6 faces.
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos nb = cur.m_7918_(dx, dy, dz);
                        if (logs.contains(nb.m_121878_()) || !level.m_46749_(nb)) continue;
                        BlockState ns = level.m_8055_(nb);
                        if (!isWood(ns)) continue;
                        // 巨木の幹を含む塊や上限を超える塊は倒さない
                        if (isGiant(ns)) return;
                        // Reaching MAX_LOGS cancels the fall rather than trimming it: finding a
                        // 321st log means nothing burns at all.
                        if (logs.size() >= MAX_LOGS) return;
                        logs.add(nb.m_121878_());
                        queue.enqueue(nb.m_121878_());
                    }
        }

        // --- 葉の収集(原木から面接続で LEAF_REACH 以内の葉) ---
        LongOpenHashSet leaves = new LongOpenHashSet();
        LongArrayFIFOQueue lq = new LongArrayFIFOQueue();
        Long2IntOpenHashMap dist = new Long2IntOpenHashMap();
        // Every log is a source at distance 0, so each leaf gets its face-step distance to the
        // nearest log. dist also marks the positions already visited.
        for (long log : logs) { lq.enqueue(log); dist.put(log, 0); }
        // The cap is only checked between dequeues, so leaves can end up slightly above
        // MAX_LEAVES, by at most six.
        while (!lq.isEmpty() && leaves.size() < MAX_LEAVES) {
            long cur = lq.dequeueLong();
            int d = dist.get(cur);
            // A leaf at distance LEAF_REACH is kept but not expanded. Non-leaf positions are never
            // entered, so the search spreads only through leaves.
            if (d >= LEAF_REACH) continue;
            BlockPos p = BlockPos.m_122022_(cur);
            for (Direction dir : Direction.values()) {
                BlockPos nb = p.m_121945_(dir);
                long key = nb.m_121878_();
                if (dist.containsKey(key) || !level.m_46749_(nb)) continue;
                // Any leaf counts, including another tree's canopy touching this one, so it can be
                // booked along with this tree.
                if (isLeaf(level.m_8055_(nb))) {
                    dist.put(key, d + 1);
                    leaves.add(key);
                    lq.enqueue(key);
                }
            }
        }

        // --- スケジュール: 着火(IGNITE_STAGGER 未満のばらつき)→ 消滅 ---
        long now = level.m_46467_();
        RandomSource rng = level.f_46441_;
        for (long log : logs) {
            // Each position draws its own ignition delay, and its removal time is measured from
            // that ignition, not from now.
            long ignite = now + rng.m_188503_(IGNITE_STAGGER);
            schedule(log, ignite, LOG_BURN + rng.m_188503_(LOG_BURN_RANGE));
        }
        for (long leaf : leaves) {
            long ignite = now + rng.m_188503_(IGNITE_STAGGER);
            schedule(leaf, ignite, LEAF_BURN + rng.m_188503_(LEAF_BURN_RANGE));
        }
        OvergrownVegetation.LOGGER.debug("木が焼け切れて燃え落ちる: 原木 {}・葉 {}({})", logs.size(), leaves.size(), start);
    }

    private static void schedule(long pos, long ignite, int burnDuration) {
        // 同じ位置は重複して予約しない
        if (!CLAIMED.add(pos)) return;
        // Each position gets two events: ignite at the ignite time, and removal at ignite +
        // burnDuration.
        EVENTS.add(new Ev(pos, ignite, true));
        EVENTS.add(new Ev(pos, ignite + burnDuration, false));
    }

    /** 空気・原木・葉・炎・液体以外で、形状の満ちたブロックなら支えとみなす。 */
    private static boolean supports(BlockState state, ServerLevel level, BlockPos pos) {
        // Every test must hold. A waterlogged block fails the fluid check, and fire fails even
        // though it is not air.
        return !state.m_60795_() && !isWood(state) && !isLeaf(state)
                && !(state.m_60734_() instanceof BaseFireBlock)
                && state.m_60819_().m_76178_()
                && state.m_60838_(level, pos);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Returns at once when the queue is empty, on non-server levels, and in any dimension
        // other than Level.f_46428_.
        if (EVENTS.isEmpty() || !(event.getLevel() instanceof ServerLevel sl)
                || sl.m_46472_() != Level.f_46428_) return;
        long now = sl.m_46467_();
        // budget counts the events taken out of the list, whether acted on or thrown away. Skipped
        // future entries do not count.
        int budget = 0;
        LongArrayList cleared = new LongArrayList();
        int i = 0;
        while (i < EVENTS.size() && budget < PER_TICK) {
            Ev ev = EVENTS.get(i);
            // i only moves on a skip. After remove(i), the next entry shifts into slot i.
            if (ev.at > now) { i++; continue; } // まだ時刻に達していない予約は飛ばす
            EVENTS.remove(i);
            budget++;
            BlockPos pos = BlockPos.m_122022_(ev.pos);
            // An event at an unloaded position is dropped and its claim released, not retried.
            if (!sl.m_46749_(pos)) { cleared.add(ev.pos); continue; }
            BlockState st = sl.m_8055_(pos);
            if (!isWood(st) && !isLeaf(st)) { // 途中で別のブロックに変わった
                cleared.add(ev.pos);
                continue;
            }
            if (ev.ignite) {
                // 隣の空気のうち乱択で 1 か所に火を置く
                for (Direction d : Direction.values()) {
                    BlockPos nb = pos.m_121945_(d);
                    // Each face in Direction.values() order gets its own random draw against 3,
                    // and the first air face that also passes BaseFireBlock.m_49255_ gets fire. If
                    // no face qualifies, no fire is placed, but the removal event still clears the
                    // block later.
                    if (sl.f_46441_.m_188503_(3) == 0 && sl.m_8055_(nb).m_60795_()
                            && BaseFireBlock.m_49255_(sl, nb, d)) {
                        sl.m_7731_(nb, BaseFireBlock.m_49245_(sl, nb), 3);
                        break;
                    }
                }
            } else {
                // 燃え尽きて消える(何も落とさない)
                sl.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                // After an ignition goes through, only the removal event releases the claim, so
                // the position stays reserved for the whole burn.
                cleared.add(ev.pos);
            }
        }
        // 完了・無効になった位置の予約を解く
        for (long c : cleared) CLAIMED.remove(c);
    }

    /** テスト用: 予約中の位置の数。 */
    public static int pendingForTests() {
        // Counts claimed positions, not events, so a booked tree of n blocks reports n while up to
        // 2n events wait.
        return CLAIMED.size();
    }

    /** テスト用: 消滅の予約を即時に実行し、予約を全て破棄する。 */
    public static void finishForTests(ServerLevel level) {
        // Ignite events are skipped, so no fire is placed. Each removal event whose position still
        // holds wood or leaves turns it to air at once.
        for (Ev ev : EVENTS) {
            if (ev.ignite) continue;
            BlockPos pos = BlockPos.m_122022_(ev.pos);
            BlockState st = level.m_8055_(pos);
            if (isWood(st) || isLeaf(st)) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        EVENTS.clear();
        CLAIMED.clear();
    }

    /** テスト用: 指定位置を空気にしてから燃え落ちの判定を走らせる。 */
    public static void consumeForTests(ServerLevel level, BlockPos base) {
        // Flag 3 notifies neighbours like a normal break, then the same neighbour check runs that
        // a consumed log gets.
        level.m_7731_(base, Blocks.f_50016_.m_49966_(), 3);
        onLogConsumed(level, base);
    }
}
