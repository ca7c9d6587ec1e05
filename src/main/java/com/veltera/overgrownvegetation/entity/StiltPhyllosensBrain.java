/*
 * Decides each tick what a stilt-legged mob does: walk, stand disguised, go to a watch spot and
 * watch, peek by stretching its neck from where it stands, or walk to an opening near where it
 * last saw a player, push its head through, and then retract. A throttled scan picks the nearest
 * watchable player within sight range and updates visibility and last-seen data. The mode handlers
 * read that shared state and steer the walker (goal, stance, height, facing) and the gaze (aim,
 * lean, glow). Mode changes go through enter, which resets per-mode counters and sets up walker
 * and gaze. Costly head and opening searches run only when CoarseDetour reports enough time left
 * in the budget, and their cost is charged back to it.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.effect.PhyllosensWatchEffect;
import com.veltera.overgrownvegetation.entity.action.ActionTiming;
import com.veltera.overgrownvegetation.entity.forest.CoarseDetour;
import com.veltera.overgrownvegetation.entity.stilt.OpeningSearch;
import com.veltera.overgrownvegetation.entity.stilt.StiltNeck;
import com.veltera.overgrownvegetation.entity.stilt.StiltParams;
import com.veltera.overgrownvegetation.entity.stilt.StiltPlanner;
import com.veltera.overgrownvegetation.entity.stilt.StiltSight;
import com.veltera.overgrownvegetation.entity.stilt.StiltWalker;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * {@link StiltPhyllosensEntity} の行動を決める状態機械です。
 */
public final class StiltPhyllosensBrain {

    /**
     * WALK and DISGUISE are the calm modes handled by calm(); busy() reports true for every other
     * mode.
     */
    public enum Mode {
        WALK,
        DISGUISE,
        /** 見張りに歩いている途中 */
        WATCH_GO,
        /** その場で見張る */
        WATCH,
        /** その場で首を伸ばして覗く */
        PEEK,
        /** 覗ける開口部を探し、その前の立ち位置へ歩く */
        PEER_GO,
        /** その位置で頭だけを開口部に通して見る */
        PEER,
        /** 引っ込み中 */
        RETRACT
    }

    /**
     * Shared timing for peeking and peering: total() caps a peek, windup() is the tick at which
     * peer places the head, and recover() is how long RETRACT lasts before walking again.
     */
    static final ActionTiming PEEK_TIMING = new ActionTiming(0, 30, 400, 30);

    private final StiltPhyllosensEntity mob;
    private final StiltParams params;
    private final StiltWalker walker;
    private final StiltPhyllosensGaze gaze;

    /**
     * modeT counts ticks since the last enter; idle counts stationary ticks; lost counts ticks
     * without sight while a watch is locked; tries counts failed or repeated peek head searches.
     */
    private Mode mode = Mode.WALK;
    private int modeT;
    private int idle;
    private int lost;
    private int tries;
    private boolean locked;

    /** 目から対象の目まで見通せるか */
    private boolean visible;
    @Nullable
    private Player target;
    @Nullable
    private Vec3 lastSeen;
    @Nullable
    private Vec3 peekHead;
    /** 覗き込む開口部のセルの中心 */
    @Nullable
    private Vec3 openCell;
    @Nullable
    private Vec3 openDir;
    /** 開口部の前で立つ位置 */
    @Nullable
    private Vec3 standAt;
    /**
     * Starts far in the past, so now - lastSeenAt is large until the first real sighting.
     */
    private long lastSeenAt = -100000L;
    /**
     * -1 means the target is not in continuous sight; scan and markIfSeen treat any negative value
     * as unset.
     */
    private long seenSince = -1L;
    /**
     * Game-tick deadlines: coolUntil blocks new peeks and peers from calm, hitUntil blocks the
     * peek-to-peer switch after a head hit, and nextWatch is the earliest tick a disguised mob
     * starts a watch.
     */
    private long coolUntil;
    private long hitUntil;
    private long nextWatch;
    private int seen;
    /**
     * True when the opening cell is not air; peerHead then tries longer reaches through it.
     */
    private boolean openSolid;

    /** デバッグ用の、いまの計画の要約 */
    public String note = "-";

    /**
     * Counts of head samples rejected in the last findPeekHead, by reason: head inside a blocking
     * block, neck line blocked, or face unable to see. They are shown only in note.
     */
    private int whyIn;
    private int whyNeck;
    private int whySee;

    /**
     * Opening search in progress; peerGo advances it a slice at a time and drops it once it yields
     * a result.
     */
    @Nullable
    private OpeningSearch search;
    /** 開口部探索の結果で、立ち位置をまだ選んでいないもの */

    @Nullable
    private OpeningSearch.Result pending;
    /** tick に費やした累計時間(ナノ秒) */
    public static volatile long nanos;

    /**
     * With nanos this gives the average cost of a tick; both are static, so they add up over every
     * brain.
     */
    public static volatile long calls;

    /**
     * Settings come from the walker, so brain and walker share one set of parameters.
     */
    StiltPhyllosensBrain(StiltPhyllosensEntity mob, StiltWalker walker) {
        this.mob = mob;
        this.walker = walker;
        this.params = walker.p;
        this.gaze = mob.gaze();
    }

    public Mode mode() {
        return mode;
    }

    public boolean locked() {
        return locked;
    }

    public boolean seesTarget() {
        return visible;
    }

    public long seenSince() {
        return seenSince;
    }

    @Nullable
    public Vec3 lastSeen() {
        return lastSeen;
    }

    @Nullable
    public Vec3 openingCell() {
        return openCell;
    }

    public boolean busy() {
        return mode != Mode.WALK && mode != Mode.DISGUISE;
    }

    // 毎ティックの処理。5 ティックごとに周りを調べ、モードごとの処理を行い、かかった時間を記録します。
    void tick() {
        // Runs only on the server level; on the client nothing is counted or timed.
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // devHold freezes the brain, including modeT, so timers do not advance while held.
        if (gaze.devHold) {
            return;
        }
        long t0 = System.nanoTime();
        long now = level.m_46467_();
        // modeT goes up before the handlers run, so the first tick after enter sees 1.
        modeT++;
        // Adding the entity id staggers mobs so they scan on different ticks, each once every 5
        // ticks; with id 7, scans happen when the time is 3, 8, 13 and so on.
        if ((now + mob.m_19879_()) % 5 == 0) {
            scan(level);
        }
        switch (mode) {
            case WALK, DISGUISE -> calm(level, now);
            case WATCH_GO -> {
                // The watch starts on arrival, or after 400 ticks even if the walker is still
                // moving.
                if (!walker.moving() || modeT > 400) {
                    enter(Mode.WATCH);
                }
            }
            case WATCH -> watch(level, now);
            case PEEK -> peek(level, now);
            case PEER_GO -> peerGo(level, now);
            case PEER -> peer(level, now);
            case RETRACT -> {
                if (modeT > PEEK_TIMING.recover()) {
                    enter(Mode.WALK);
                }
            }
        }
        long dt = System.nanoTime() - t0;
        nanos += dt;
        calls++;
        StiltWalker.addLook(now, dt);
    }

    /**
     * Resets every counter and the continuous-sight timer, even when re-entering the current mode,
     * then sets up walker and gaze for the new mode.
     */
    private void enter(Mode m) {
        mode = m;
        modeT = 0;
        tries = 0;
        lost = 0;
        seen = 0;
        seenSince = -1;
        locked = false;
        switch (m) {

            case WALK -> {
                walker.stanceScale = 1.0;
                // NaN is the value this class writes to release height and facing overrides.
                walker.heightOverride = Double.NaN;
                walker.faceYaw = Double.NaN;
                gaze.aim(null, null);
                gaze.lean(0.0);
                gaze.glow(false);
            }
            case DISGUISE -> {
                walker.stanceScale = params.disguiseStance;
                gaze.aim(null, null);
                gaze.glow(false);
                // Schedules the next watch watchEvery ticks after the disguise starts.
                nextWatch = mob.m_9236_().m_46467_() + params.watchEvery;
            }
            case WATCH_GO, PEER_GO -> {
                // Clears any old opening result; search itself is set by startPeer just before
                // entering PEER_GO.
                pending = null;
                walker.stanceScale = 1.0;
                gaze.aim(null, null);
                gaze.glow(false);
            }
            case WATCH -> {
                walker.stanceScale = 1.0;
                gaze.glow(true);
            }
            case PEEK -> {
                // Stops walking and clears the head, so peek() runs a fresh head search on its
                // first tick.
                walker.stop();
                peekHead = null;
            }
            case PEER -> {
                // Only the stance is set here; peer() sets facing, height and lean on every tick.
                walker.stanceScale = params.peerStance;

            }
            // Releases aim, lean, glow, height and facing, and restores the normal stance, so the
            // following WALK starts from defaults.
            case RETRACT -> {
                gaze.aim(null, null);
                gaze.lean(0.0);
                gaze.glow(false);
                walker.heightOverride = Double.NaN;
                walker.faceYaw = Double.NaN;
                walker.stanceScale = 1.0;
            }
        }
    }

    /**
     * 覗いている途中で頭が当たったら、しばらく覗かないようにして引っ込みます。
     */
    void onHeadHit() {
        // Only while peeking or peering. Using max keeps a longer cooldown already in place from
        // being shortened.
        if (mode == Mode.PEEK || mode == Mode.PEER || mode == Mode.PEER_GO) {
            hitUntil = mob.m_9236_().m_46467_() + params.headHitCooldown;
            coolUntil = Math.max(coolUntil, hitUntil);
            enter(Mode.RETRACT);
        }
    }

    /**
     * 見張る対象になるプレイヤーか(生きていて、クリエイティブでも観戦者でもない)。
     */
    static boolean watchable(Player p) {
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_();
    }

    // ────────────────────────────── 基本 ──────────────────────────────

    private void scan(ServerLevel level) {
        // A forced target skips the area query and the watchable filter, but must still be within
        // sightRange.
        double r = params.sightRange;
        List<Player> ps = forcedTarget != null
                ? List.of(forcedTarget)
                : level.m_6443_(Player.class, mob.m_20191_().m_82400_(r),
                StiltPhyllosensBrain::watchable);

        Player best = null;
        // Distances are squared, so the limit is r squared. The box query reaches farther at its
        // corners: with r = 16, a player 16 blocks out on both x and z is in the box, but 512 >
        // 256 rejects them. Because the test uses <=, a later player at equal distance wins.
        double bd = r * r;
        for (Player p : ps) {
            double d = p.m_20280_(mob);
            if (d <= bd) {
                bd = d;
                best = p;
            }
        }

        // The target is kept even when hidden, so calm can react to a nearby player under cover.
        target = best;
        boolean wasSeen = visible;

        // Sight is traced from the gaze's eye point to the player's eyes.
        visible = best != null && StiltSight.canSee(level, gaze.eyeWorld(mob), best.m_146892_());
        long now = level.m_46467_();
        if (visible) {
            // The start of continuous sight is kept while the player stays seen, and restarts
            // after a gap or after enter or resetSeen cleared it.
            if (!wasSeen || seenSince < 0) {
                seenSince = now;
            }
            // Feet position; callers add their own height offsets when they aim at it.
            lastSeen = best.m_20182_();
            lastSeenAt = now;
        } else {
            seenSince = -1;
        }

    }

    /**
     * 見え続けて markDelay を過ぎたら、対象に印を付けます。
     */
    private void markIfSeen(long now) {
        // Example: with markDelay 40 and seenSince 100, the target is marked on every call from
        // tick 140 onward while still visible.
        if (!visible || target == null || seenSince < 0) {
            return;
        }
        if (now - seenSince >= params.markDelay) {
            PhyllosensWatchEffect.mark(target);
        }
    }

    /**
     * 位置の頭の高さより上に、空を遮るものがあるか。
     */
    private boolean coverOver(ServerLevel level, Vec3 p) {
        // Tests the block 1.6 above p, roughly head height of the player standing there.
        return !skyOpen(level, BlockPos.m_274561_(p.f_82479_, p.f_82480_ + 1.6, p.f_82481_));
    }

    /**
     * @param cell 調べるセル。この高さ以上に葉以外の遮るものが無ければ空が開いている
     */
    static boolean skyOpen(ServerLevel level, BlockPos cell) {
        // The heightmap gives the first y above the top motion-blocking, non-leaf block in the
        // column. With the top solid block at y 63 it returns 64, so a cell at y 64 is open and
        // one at y 63 is not.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cell.m_123341_(),
                cell.m_123343_())
                <= cell.m_123342_();
    }
    // ────────────────────────────── 普通/偽装 ──────────────────────────

    private void calm(ServerLevel level, long now) {
        // 歩いている間は屈み、止まっていればやがて偽装する
        if (walker.moving()) {
            // Any movement resets idle and breaks the disguise.
            idle = 0;
            if (mode == Mode.DISGUISE) {
                enter(Mode.WALK);
            }
            duck(level);
        } else if (++idle >= params.disguiseAfter && mode == Mode.WALK) {
            enter(Mode.DISGUISE);
        } else if (mode == Mode.WALK) {
            duck(level);
        }

        Player t = target;
        // With no target or while cooling down, only a disguised mob may still start its scheduled
        // watch.
        if (t == null || now < coolUntil) {
            if (mode == Mode.DISGUISE && now >= nextWatch && t != null) {
                startWatch(level);
            }

            return;
        }
        // Real distance, not squared. Priority: peek when close and the target's head is under
        // open sky, then peer at a recently lost target hiding under cover, then a periodic watch
        // from disguise.
        double d = t.m_20270_(mob);
        if (d <= params.noticeRange && !coverOver(level, t.m_20182_())) {
            // 近くて頭上が開いている → その場で覗く
            enter(Mode.PEEK);
        } else if (d <= params.peerRange && now - lastSeenAt <= params.peerMemory
                && !visible && coverOver(level, t.m_20182_())) {
            // 最近見失い、対象は覆いの下にいる → 開口部を探して覗きに行く
            startPeer(level);
        } else if (mode == Mode.DISGUISE && now >= nextWatch) {
            startWatch(level);
        }
    }

    /**
     * 首の付け根から休みの頭(とその 1 m 上)が見通せないか、体が低い時は、
     * 頭を前の低い所へ下げて隠します。
     */
    private void duck(ServerLevel level) {
        // 8 ティックに一度だけ調べる
        if ((modeT & 7) != 0) {
            return;
        }
        if (!walker.ready()) {
            return;
        }
        Vec3 at = mob.m_20182_();
        float yaw = mob.m_146908_();
        Vec3 base = StiltNeck.baseWorld(gaze.shape, at, yaw, 0);
        Vec3 eye = gaze.restHead(at, yaw);
        // Hide when the neck base cannot see the rest head, or the point one block above it.
        boolean hide = !StiltSight.canSee(level, base, eye)
                || !StiltSight.canSee(level, base, eye.m_82520_(0, 1, 0));
        // 足の平均の高さから体までが低すぎる時もかがむ
        double ok = 0;
        // Averages the four foot heights. Example: body at y 10, bodyHalf 1 and feet at 8 give 3
        // blocks of clearance; with crouchBelow 3.5 the mob hides.
        for (int i = 0; i < 4; i++) {
            ok += walker.foot(i).f_82480_ / 4;
        }
        if (at.f_82480_ + params.bodyHalf - ok < params.crouchBelow) {
            hide = true;
        }
        // Nothing to hide from, so aim is released and the head returns to rest.
        if (!hide) {
            gaze.aim(null, null);
            return;
        }
        // 自分の向きの 3 ブロック先に頭を置き、さらに先のやや下を見る
        Vec3 body = Vec3.m_82498_(0, yaw);
        // Forward vector with pitch 0; the head goes 3 blocks ahead at body height, looking 3
        // blocks further and 0.3 lower.
        Vec3 hidden = at.m_82520_(0, params.bodyHalf, 0).m_82549_(body.m_82490_(3));
        gaze.aim(hidden, hidden.m_82549_(body.m_82490_(3)).m_82520_(0, -0.3, 0));
    }
    // ────────────────────────────── 見張り ──────────────────────────────

    /**
     * 近くの立ち位置を何か所か調べ、最も開けた所へ見張りに歩きます。
     */
    private void startWatch(ServerLevel level) {
        // Rescheduled first, so a failed attempt also waits watchEvery ticks before the next one.
        nextWatch = level.m_46467_() + params.watchEvery;
        StiltPlanner.Node best = null;
        double bestScore = -1;

        int r = params.watchRadius;
        for (int i = 0; i < 10; i++) {
            // Adding 0.5 and taking the floor rounds to the nearest block. With r = 8, nextInt(17)
            // - 8 gives offsets from -8 to 8.
            int x = Mth.m_14107_(mob.m_20185_() + 0.5) + mob.m_217043_().m_188503_(r * 2 + 1) - r;
            int z = Mth.m_14107_(mob.m_20189_() + 0.5) + mob.m_217043_().m_188503_(r * 2 + 1) - r;
            StiltPlanner.Node n = StiltPlanner.evaluate(level, params, x, z, mob.m_20186_() - 5);
            if (n == null) {
                continue;
            }
            boolean o = skyOpen(level, BlockPos.m_274561_(x, n.b() + 6, z));
            // Score is the node's open() plus 1 when the sky is open 6 blocks above it. The strict
            // > keeps the first of any ties.
            double s = n.open() + (o ? 1 : 0);
            if (s > bestScore) {
                bestScore = s;
                best = n;
            }
        }

        // No usable spot was found, so the mob watches where it stands.
        if (best == null) {
            enter(Mode.WATCH);
            return;
        }
        walker.goTo(best.cx(), best.b(), best.cz(), 1);
        enter(Mode.WATCH_GO);
    }

    private void watch(ServerLevel level, long now) {
        Player t = target;
        // Places the head 85% of the neck's reach from the base, toward the target's eyes. With a
        // reach of 4 the head sits 3.4 blocks out.
        if (visible && t != null) {
            locked = true;
            lost = 0;
            Vec3 base = StiltNeck.baseWorld(gaze.shape, mob.m_20182_(), mob.m_146908_(), 0);
            Vec3 a = t.m_146892_();
            gaze.aim(base.m_82549_(a.m_82546_(base).m_82541_()
                    .m_82490_(StiltNeck.reach(gaze.shape) * 0.85)), a);
            markIfSeen(now);
        } else if (locked) {
            // Counts ticks, but visible changes only on scan ticks, so the grace is about 40 ticks
            // of missed scans.
            if (++lost > 40) {
                locked = false;
                gaze.aim(null, null);
                // 最後に見た場所が覆いの下で近い → 開口部から覗きに行く
                if (t != null && lastSeen != null && coverOver(level, lastSeen)
                        && now >= coolUntil
                        && lastSeen.m_82554_(mob.m_20182_()) <= params.peerRange) {
                    startPeer(level);
                    return;
                }
            }
        }
        // An unlocked watch falls back to disguise after watchFor ticks; a locked one keeps going
        // while the target stays seen within the 40-tick grace.
        if (modeT > params.watchFor && !locked) {
            enter(Mode.DISGUISE);
        }
    }
    // ────────────────────────────── 出る ──────────────────────────────

    private void peek(ServerLevel level, long now) {
        // A target slipping under cover near its last-seen spot turns the peek into a peer. Only
        // the head-hit cooldown blocks this, not coolUntil.
        Player t = target;
        if (t != null && coverOver(level, t.m_20182_())
                && lastSeen != null && now >= hitUntil
                && lastSeen.m_82554_(mob.m_20182_()) <= params.peerRange) {
            // 対象が覆いの下に入った → 開口部から覗きに行く
            gaze.aim(null, null);
            startPeer(level);
            return;
        }
        // Gives up when the target is gone, beyond 1.5 times noticeRange (12 blocks for 8), or the
        // peek has run past its total time.
        if (t == null || t.m_20270_(mob) > params.noticeRange * 1.5


                || modeT > PEEK_TIMING.total()) {
            coolUntil = now + params.peekCooldown;
            enter(Mode.RETRACT);
            return;
        }
        // Searches when there is no head spot yet, and again every 20 ticks while the target is
        // unseen and the head has reached its spot.
        if (peekHead == null

                || (!visible && modeT % 20 == 0 && headArrived())) {
            // Repeated searches and failed searches both add to tries. With peekRetries 2, the
            // third one retracts.
            if (peekHead != null && ++tries > params.peekRetries) {
                coolUntil = now + params.peekCooldown;
                enter(Mode.RETRACT);
                return;
            }
            // Not enough budget left: this tick is skipped, and the search is tried again on a
            // later tick.
            if (CoarseDetour.remaining(level) < params.lookSliceNanos) {
                return;
            }
            long lt = System.nanoTime();
            peekHead = findPeekHead(level, t.m_146892_());
            CoarseDetour.spend(level, System.nanoTime() - lt);

            note = "覗く頭 " + (peekHead == null ? "なし" : String.format(Locale.ROOT, "%.1f %.1f %.1f", peekHead.f_82479_, peekHead.f_82480_, peekHead.f_82481_))
                    + " 回 " + tries
                    + " 中" + whyIn + " 首" + whyNeck + " 見え" + whySee
                    + " 目 " + String.format(Locale.ROOT, "%.1f %.1f %.1f", t.m_146892_().f_82479_, t.m_146892_().f_82480_, t.m_146892_().f_82481_)
                    + " 付け根 " + String.format(Locale.ROOT, "%.1f %.1f %.1f", StiltNeck.baseWorld(gaze.shape, mob.m_20182_(), mob.m_146908_(), 0).f_82479_, StiltNeck.baseWorld(gaze.shape, mob.m_20182_(), mob.m_146908_(), 0).f_82480_, StiltNeck.baseWorld(gaze.shape, mob.m_20182_(), mob.m_146908_(), 0).f_82481_);
            if (peekHead == null) {
                tries++;
                if (tries > params.peekRetries) {
                    coolUntil = now + params.peekCooldown;
                    enter(Mode.RETRACT);
                }
                return;
            }
        }
        // The head is aimed every tick but glows only once it has reached the chosen spot.
        gaze.aim(peekHead, t.m_146892_());
        gaze.glow(headArrived());
        markIfSeen(now);
    }

    private boolean headArrived() {
        // Arrived means within 0.6 blocks (0.36 squared); having no head spot counts as arrived.
        return peekHead == null || gaze.headWorld(mob).m_82557_(peekHead) < 0.36;
    }

    private void faceTowards(Vec3 p) {
        // Yaw in degrees with atan2(-dx, dz): a point straight along +x gives -90, one along +z
        // gives 0.
        walker.faceYaw = Mth.m_14136_(-(p.f_82479_ - mob.m_20185_()), p.f_82481_ - mob.m_20189_())

                * Mth.RAD_TO_DEG;
    }

    /**
     * All three rays must be clear: from the face point 0.44 ahead of the head, and from points
     * 0.2 to each side of it. If the view is straight up or down the side vector vanishes, so the
     * x axis is used instead.
     */
    private static boolean seesWell(ServerLevel level, Vec3 head, Vec3 eye) {
        Vec3 fwd = eye.m_82546_(head).m_82541_();
        // 頭の中心から少し前に出た顔の位置
        Vec3 face = head.m_82549_(fwd.m_82490_(0.44));
        // 顔の左右にずらした点からも見通せるか確かめる
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        if (side.m_82556_() < 1.0E-6) {
            side = new Vec3(1, 0, 0);
        }
        side = side.m_82541_().m_82490_(0.2);
        return StiltSight.canSee(level, face, eye)
                && StiltSight.canSee(level, face.m_82549_(side), eye)
                && StiltSight.canSee(level, face.m_82546_(side), eye);
    }

    /**
     * 首の届く範囲で向きと距離を変えて頭の置き場所を試し、対象の目がよく見える中で
     * 向きのずれと縮めた首の長さが最も小さいものを返します。
     */
    @Nullable
    private Vec3 findPeekHead(ServerLevel level, Vec3 eye) {
        // Tries two reach fractions, 11 yaws and 4 pitches, 88 samples in all, but stops once
        // peekSamples samples have been spent over both loops.
        whySee = whyIn = whyNeck = 0;
        Vec3 body = mob.m_20182_();
        Vec3 base = StiltNeck.baseWorld(gaze.shape, body, mob.m_146908_(), 0);
        Vec3 to = eye.m_82546_(base);

        float want = (float) (Mth.m_14136_(-to.f_82479_, to.f_82481_) * Mth.RAD_TO_DEG);
        double reach = StiltNeck.reach(gaze.shape);

        Vec3 bestHead = null;
        double bestScore = Double.MAX_VALUE;
        int spent = 0;
        for (double frac : new double[]{0.95, 0.7}) {
            for (int i = 0; i < 11; i++) {
                // 0, +20, -20, +40, -40 … 度と交互に広げる
                float turn = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 20.0F;
                // i = 1 gives -20, i = 2 gives +20, out to -100 and +100 at i = 9 and 10.
                float yaw = want + turn;
                // Positive pitch points downward, so 20 and 40 look down and -20 looks up.
                for (float pitch : new float[]{0, 20, 40, -20}) {
                    if (spent++ >= params.peekSamples) {
                        break;
                    }
                    Vec3 goal = base.m_82549_(
                            Vec3.m_82498_(pitch, yaw).m_82490_(reach * frac));
                    // The neck is solved toward the goal while facing the eyes; the solved head
                    // may differ from the goal, so every check uses the solved head.
                    StiltNeck.Pose pose = StiltNeck.solve(gaze.shape,
                            StiltNeck.toBody(gaze.shape, goal, body, mob.m_146908_(), 0),
                            StiltNeck.toBody(gaze.shape, eye, body, mob.m_146908_(), 0));
                    Vec3 head = StiltNeck.toWorld(gaze.shape, pose.head(), body,
                            mob.m_146908_(), 0);
                    if (StiltSight.blocks(level, BlockPos.m_274446_(head))) {
                        whyIn++;
                        continue;
                    }
                    if (!StiltSight.canSee(level, base, head)) {
                        whyNeck++;
                        continue;
                    }
                    if (!seesWell(level, head, eye)) {
                        whySee++;
                        continue;
                    }
                    // Cost adds the turn, half the pitch, and 4 per block of lost reach. Example:
                    // reach 4, frac 0.95, turn 20, pitch 40 gives 20 + 20 + 0.8 = 40.8.
                    double c = Math.abs(turn) + Math.abs(pitch) * 0.5
                            + (reach - reach * frac) * 4;
                    if (c < bestScore) {
                        bestScore = c;
                        bestHead = head;
                    }
                }
            }
        }
        return bestHead;
    }

    /**
     * 最後に見た場所のまわりで開口部の探索を始め、覗きに行きます。
     */
    private void startPeer(ServerLevel level) {
        // Needs a last-seen point. The search is centred on that block, within openingRadius.
        if (lastSeen == null) {
            return;
        }
        note = "覗きに行く";
        search = new OpeningSearch(BlockPos.m_274446_(lastSeen), params.openingRadius);
        openCell = null;
        enter(Mode.PEER_GO);
    }

    private void peerGo(ServerLevel level, long now) {
        // Gives up and cools down if the trip takes more than 600 ticks.
        if (modeT > 600) {
            coolUntil = now + params.peekCooldown;
            enter(Mode.WALK);
            return;
        }
        // Three phases over several ticks: advance the search until it yields a result, choose a
        // place to stand, then walk there and check arrival.
        if (openCell == null && pending == null) {
            if (search == null || lastSeen == null) {
                enter(Mode.WALK);
                return;
            }
            Player t = target;
            // Uses the target's eyes if they are within 3 blocks (9 squared) of the last-seen
            // point, otherwise a point 1.6 above it.
            Vec3 focus = t != null && t.m_20238_(lastSeen) < 9
                    ? t.m_146892_()
                    : lastSeen.m_82520_(0, 1.6, 0);
            // 探索は時間の残りがある時だけ、少しずつ進める
            if (CoarseDetour.remaining(level) < params.lookSliceNanos) {
                return;
            }
            long lt = System.nanoTime();
            // Handles at most openingCellsPerTick cells; null means the search has not finished.
            OpeningSearch.Result r = search.step(level, focus, mob.m_20182_(), params.openingCellsPerTick);
            CoarseDetour.spend(level, System.nanoTime() - lt);
            if (r == null) {
                return;
            }
            pending = r;
            search = null;
        }
        if (openCell == null) {
            if (CoarseDetour.remaining(level) < params.lookSliceNanos) {
                return;
            }
            OpeningSearch.Result r = pending;
            pending = null;
            long lt = System.nanoTime();
            // A result with no cell means no opening was found.
            boolean ok = r.cell() != null && chooseStand(level, r);
            CoarseDetour.spend(level, System.nanoTime() - lt);
            note = r.cell() == null ? "開口なし" : "開口 " + r.cell().m_123344_();
            if (!ok) {

                if (r.cell() != null) {
                    note += " 立ち位置なし";
                }
                coolUntil = now + params.peekCooldown;
                enter(Mode.WALK);
                return;
            }
            // chooseStand has set standAt and openCell, so later ticks go straight to the arrival
            // check.
            walker.goTo(standAt.f_82479_, standAt.f_82480_, standAt.f_82481_, 1);
            note += " 立つ " + BlockPos.m_274446_(standAt).m_123344_();
            return;
        }
        if (!walker.moving()) {
            // 止まったら、立ち位置に水平に十分近いかで着いたかを決める
            if (mob.m_20182_().m_82531_(standAt.f_82479_, mob.m_20186_(), standAt.f_82481_) < 4) {
                enter(Mode.PEER);
            } else {

                note += " 着かない("
                        + String.format(Locale.ROOT, "%.1f",
                        Math.sqrt(mob.m_20182_().m_82531_(standAt.f_82479_, mob.m_20186_(), standAt.f_82481_)))
                        + ")";
                coolUntil = now + params.peekCooldown;
                enter(Mode.WALK);
            }
        }
    }

    /**
     * 開口部の手前で、距離と横のずれを変えながら屈める立ち位置を探します。
     * 見つかれば開口部と立ち位置を覚えて true を返します。
     */
    private boolean chooseStand(ServerLevel level, OpeningSearch.Result r) {
        // Candidates are offset from the cell centre along dir: the preferred stand-off first,
        // then 0.5 farther, then 0.5 nearer, each straight on and then one block to either side.
        Vec3 cell = Vec3.m_82512_(r.cell());
        Vec3 depth = new Vec3(r.dir().m_122429_(), 0, r.dir().m_122431_());
        Vec3 side = new Vec3(-depth.f_82481_, 0, depth.f_82479_);
        for (double back : new double[]{params.peerStandOff, params.peerStandOff + 0.5,
                params.peerStandOff - 0.5}) {
            for (int k : new int[]{0, 1, -1}) {
                Vec3 p = cell.m_82549_(depth.m_82490_(back)).m_82549_(side.m_82490_(k));
                int cx = Mth.m_14107_(p.f_82479_ + 0.5);
                int cz = Mth.m_14107_(p.f_82481_ + 0.5);
                // Each candidate must allow crouching to peerHeight and pass evaluate, both given
                // the cell's y minus 1; the first to pass is used.
                if (!StiltPlanner.canCrouch(level, params, cx, cz,
                        cell.f_82480_ - 1, params.peerHeight)) {
                    continue;
                }
                StiltPlanner.Node n = StiltPlanner.evaluate(level, params, cx, cz,
                        cell.f_82480_ - 1);
                if (n == null) {
                    continue;
                }
                openCell = cell;
                openSolid = !level.m_8055_(r.cell()).m_60795_();
                openDir = depth;
                // x and z are whole block coordinates; the height comes from the node.
                standAt = new Vec3(cx, n.b(), cz);
                return true;
            }
        }
        return false;
    }

    private void peer(ServerLevel level, long now) {
        Player t = target;
        // Ends when there is no opening or the peer has lasted longer than peerFor.
        if (openCell == null || modeT > params.peerFor) {
            coolUntil = now + params.peekCooldown;
            enter(Mode.RETRACT);
            return;
        }
        // 開口部のほうを向き、体を下げて前へ傾ける
        walker.faceYaw = Mth.m_14136_(openDir.f_82479_, -openDir.f_82481_) * Mth.RAD_TO_DEG;
        walker.heightOverride = params.peerHeight;
        gaze.lean(params.peerLean);

        // Eyes of a visible target, else 1 block above the last-seen spot, else the cell one step
        // back along openDir.
        Vec3 eye = t != null && visible ? t.m_146892_()
                : lastSeen != null ? lastSeen.m_82520_(0, 1, 0)
                : openCell.m_82546_(openDir); // 開口部の向こう側
        // 構えが終わった時に頭の位置を決め、決まらなければ決まるまで試す
        if (modeT == PEEK_TIMING.windup() || modeT > PEEK_TIMING.windup() && peekHead == null) {
            peekHead = peerHead(level, eye);
        }
        if (modeT >= PEEK_TIMING.windup() && peekHead != null) {
            Vec3 headWanted = peekHead;
            gaze.aim(headWanted, eye);
            gaze.glow(headArrived());
        }
        // The mark check also runs during windup, before the head is placed.
        markIfSeen(now);
    }

    /**
     * 開口部から外へ頭を出す距離を、遠い方から順に試します。
     * 首が届き、顔から目標が見えれば、その位置を返します。
     * どれも駄目なら最後に試した位置を返します。開口部のセルが空気でない時は、より遠くを試します。
     */
    private Vec3 peerHead(ServerLevel level, Vec3 eye) {
        // A candidate is accepted when the solved head lands within 0.5 of it and the face point
        // 0.44 ahead can see the eyes. Otherwise the last one tried is returned: 1.6 when the cell
        // is solid, 1.0 otherwise.
        Vec3 body = mob.m_20182_();
        float yaw = mob.m_146908_();
        double lean = gaze.lean(1);
        Vec3 firm = null;
        for (double d : openSolid ? new double[]{2.8, 2.5, 2.2, 1.9, 1.6}
                : new double[]{2.2, 1.9, 1.6, 1.3, 1.0}) {
            Vec3 cand = openCell.m_82549_(openDir.m_82490_(d));
            StiltNeck.Pose p = StiltNeck.solve(gaze.shape,
                    StiltNeck.toBody(gaze.shape, cand, body, yaw, lean),
                    StiltNeck.toBody(gaze.shape, eye, body, yaw, lean));
            Vec3 head = StiltNeck.toWorld(gaze.shape, p.head(), body, yaw, lean);
            firm = cand;
            if (head.m_82554_(cand) < 0.5) {
                // 頭から少し前に出た顔の位置から見通せるか
                Vec3 fwd = eye.m_82546_(head).m_82541_();
                if (StiltSight.canSee(level, head.m_82549_(fwd.m_82490_(0.44)), eye)) {
                    note = String.format(Locale.ROOT, "覗く頭 外へ %.1f", d);
                    return cand;
                }
            }
            note = String.format(Locale.ROOT, "覗く頭 外へ %.1f は だめ(ずれ %.2f)", d,
                    head.m_82554_(cand));
        }
        return firm;
    }
    // ────────────────────────────── 補助 ───────────────────────────

    public void forceWatch() {
        enter(Mode.WATCH);
    }

    /**
     * Records a sighting from outside; visibility and seenSince stay unchanged.
     */
    public void noteSeen(Vec3 pos, long t) {
        lastSeen = pos;
        lastSeenAt = t;
    }

    /**
     * Restarts the continuous-sight timer, so the mark delay counts again from the next scan.
     */
    void resetSeen() {
        seenSince = -1;
    }

    Vec3 headPartCenter() {
        return gaze.eyeWorld(mob);
    }

    /**
     * When set, scan considers only this player, without the watchable filter.
     */
    public @Nullable Player forcedTarget;

    /**
     * Inflating a zero-size box gives a cube with side 2r centred on c.
     */
    static AABB around(Vec3 c, double r) {
        return new AABB(c, c).m_82400_(r);
    }
}
