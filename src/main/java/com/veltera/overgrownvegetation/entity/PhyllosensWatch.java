/*
 * Runs the watch, peek and hit behaviour of one PhyllosensEntity as a state machine, driven on the
 * server by tick and mirrored on the client by clientTick. Each server tick, it may rescan for the
 * nearest watchable player, fires delayed spore puffs, advances the current State, eases the lock
 * and peek weights, and moves an estimated head that serves as the sight origin. When a seen
 * player slips out of view in WATCH, a time-sliced OpeningSearch or GapSearch looks for a neck
 * pose that can see them again, and a success leads through PEEK_IN, PEEK and PEEK_OUT. Head and
 * plate hits feed onHeadHit and onPlateHit, and only the down states survive a save through save,
 * load and resumeDown.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.effect.PhyllosensWatchEffect;
import com.veltera.overgrownvegetation.entity.action.ActionTiming;
import com.veltera.overgrownvegetation.entity.forest.CoarseDetour;
import com.veltera.overgrownvegetation.entity.stilt.OpeningSearch;
import com.veltera.overgrownvegetation.entity.stilt.StiltSight;
import com.veltera.overgrownvegetation.entity.tower.TowerNeck;
import com.veltera.overgrownvegetation.network.PhyllosensGazePayload;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;
import com.veltera.overgrownvegetation.registry.ModPhyllosens;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * {@code PhyllosensEntity} の監視・覗き・被弾の状態機械。
 */
public final class PhyllosensWatch {
    public static final int LEAD = 4;
    /** 目標を探す距離。 */
    public static final double SIGHT_RANGE = 128.0;
    /** この距離内なら閉じていても早めに開き、見失えば木々の間を探す。 */
    public static final double NOTICE_RANGE = 32.0;
    /** 標識を付けるまでに見え続ける tick。 */
    public static final int MARK_DELAY = 40;
    /** 閉じてから次に開くまでの tick。 */
    public static final int WATCH_EVERY = 400;
    /** 何も起きなければこの tick の後に閉じる。 */
    public static final int WATCH_FOR = 600;
    /** 近くに居ても閉じてからこの tick までは開かない。 */
    public static final int CLOSED_NOTICE = 100;

    public static final int PEEK_FOR = 300;
    /** 覗きや探索の後の冷却。 */
    public static final int PEEK_COOLDOWN = 200;
    /** 覗いている頭を撃たれた後の冷却。 */
    public static final int HIT_COOLDOWN = 200;
    /** 覗きで見失ってから諦めるまでの再確認回数。 */
    public static final int PEEK_RETRIES = 3;
    /** 最後に見た位置を開口探索に使う期間。 */
    public static final int SEEN_MEMORY = 600;

    /** 開口探索で本体の軸から許す水平距離。 */
    public static final double PEEK_REACH = 8.5;

    /**
     * Radius handed to OpeningSearch around the last-seen block; the reach filter built in
     * startOpeningSearch further limits which cells count.
     */
    public static final int OPENING_RADIUS = 6;
    /** 1 回の開口探索で調べるセル数。 */
    public static final int OPENING_CELLS = 700;

    /** 1 tick の探索予算。 */
    public static final long SLICE_NANOS = 500_000L;

    /** 胞子を吹く最小間隔。 */
    public static final int PUFF_COOLDOWN = 30;

    /** 倒れている時間。 */
    public static final int STUN_TICKS = 120;
    /** 見えている相手への呼びかけを出し直す間隔。 */
    public static final int CALL_REFRESH = 200;

    /** 見失ってから探し始めるまでの待ち。 */
    public static final int LOOK_SETTLE = 30;

    /** 頭から吹く胞子の半径。 */
    public static final float PUFF_HEAD_RADIUS = 2.5f;

    /** 根元から吹く胞子の半径。 */
    public static final float PUFF_BASE_RADIUS = 3.0f;
    public static final int PUFF_TICKS = 60;
    public static final double PUFF_DOSE = 100.0;

    /**
     * Paths through the machine: CLOSED, OPENING, WATCH, CLOSING, back to CLOSED; WATCH, PEEK_IN,
     * PEEK, PEEK_OUT, back to WATCH; a head hit while peeking gives RECOIL, then WATCH; a head hit
     * while CLOSED gives WAKE, then WATCH; two broken plates give COLLAPSE, STUN, RISE, then
     * CLOSED. DEAD has no exit in tick.
     */
    public enum State {
        CLOSED,
        OPENING,
        WATCH,
        CLOSING,
        PEEK_IN,
        PEEK,
        PEEK_OUT,
        RECOIL,
        WAKE,
        COLLAPSE,
        STUN,
        RISE,
        DEAD
    }

    /** 覗き方。アニメと逆運動学の初期姿勢がこれで決まる。 */
    public enum PeekKind {
        /**
         * The ordinal indexes PEEK_T, A_PEEK and A_PEEK_OUT, and the names array in the static
         * block follows the same order, so reordering these constants swaps which timing and
         * animation each kind gets.
         */
        GAP,
        TOP,
        SIDE
    }

    /**
     * OPENING ends at OPEN.total() ticks; updateHead already aims at the WATCH head after half of
     * that.
     */
    static final ActionTiming OPEN = ActionTiming.ofSeconds(4, 1.8, 0.0, 0.0);

    /**
     * CLOSING ends at CLOSE.total(); during its first half updateHead still aims at the WATCH
     * head, so the head lowers only in the second half.
     */
    static final ActionTiming CLOSE = ActionTiming.ofSeconds(4, 0.0, 0.0, 1.6);
    /**
     * One timing per PeekKind. PEEK_IN ramps peekW over lead and windup and hands over at
     * executeStart, PEEK gives up at execute(), and PEEK_OUT ramps down over recover and ends at
     * recover plus lead. Each phase counts from zero because enter resets stateT.
     */
    static final ActionTiming[] PEEK_T = {
        ActionTiming.ofSeconds(4, 1.2, 15.0, 1.2),
        ActionTiming.ofSeconds(4, 1.4, 15.0, 1.4),
        ActionTiming.ofSeconds(4, 1.6, 15.0, 1.6)
    };
    /**
     * RECOIL returns to WATCH at RECOIL_T.total(), while tick drains peekW by 0.17 per tick.
     */
    static final ActionTiming RECOIL_T = ActionTiming.ofSeconds(4, 0.0, 0.5, 1.2);

    /**
     * WAKE returns to WATCH at WAKE_T.total(); the head target switches to WATCH after half of it.
     */
    static final ActionTiming WAKE_T = ActionTiming.ofSeconds(4, 0.0, 1.1, 0.0);

    /**
     * COLLAPSE hands over to STUN at COLLAPSE_T.total(); STUN then lasts STUN_TICKS.
     */
    static final ActionTiming COLLAPSE_T = ActionTiming.ofSeconds(4, 0.0, 1.3, 0.0);

    /**
     * After RISE_T.total() the plates are restored before entering CLOSED; otherwise resumeDown
     * would see two broken plates and drop straight back into STUN.
     */
    static final ActionTiming RISE_T = ActionTiming.ofSeconds(4, 0.0, 0.0, 1.6);
    /** 胞子を吹くまでの遅れ(tick)。 */
    static final int PUFF_HEAD_AT = 3;

    /**
     * Countdown for the base puff, counted down in puffs: a value of 4 set by a hit fires on the
     * fifth tick that follows.
     */
    static final int PUFF_BASE_AT = 4;

    // 本体基準の頭の位置と向き(ブロック単位。frame で 1/16 単位に直す)。
    static final double[] CLOSED_HEAD = {7 / 16.0, 0.90, 4.6};
    /**
     * frame scales these by 16 and negates z before turning them with the body yaw; the LOOK
     * arrays are used as directions through frameDir.
     */
    static final double[] CLOSED_LOOK = {0.0, -0.05, 1.0};
    static final double[] RECOIL_HEAD = {0.0, 15.5, 5.1};
    static final double[] RECOIL_LOOK = {0.0, 1.0, 0.3};
    static final double[] DOWNED_HEAD = {29 / 16.0, 0.8, 8.0};
    static final double[] DOWNED_LOOK = {0.0, 0.0, 1.0};

    /** WATCH の姿勢。 */
    static final TowerNeck.Pose WATCH_POSE = TowerNeck.of(TowerNeck.PHYLLOSENS, TowerNeck.WATCH, 0.0);

    /**
     * The owning entity supplies position, yaw, level, plates and animation triggers; this object
     * never outlives it.
     */
    private final PhyllosensEntity mob;
    private final TowerNeck.Shape shape = TowerNeck.PHYLLOSENS;

    /**
     * Current state; changed only through enter, or copied from the server in clientTick.
     */
    private State state = State.CLOSED;
    /**
     * Ticks since the last enter; tick increments it before the state switch, so the first switch
     * after enter sees 1.
     */
    private int stateT;
    /**
     * Incremented on every enter, so that a re-entry into the same state can still be told apart.
     */
    private int serial;
    /**
     * WATCH ticks since a locked target was last visible; once it passes 40, the lock is dropped.
     */
    private int lost;
    /**
     * Failed visibility checks during PEEK, taken every 20 ticks.
     */
    private int tries;
    /** 読み込んだ倒れ状態。次の tick で復元する。 */
    @Nullable
    private State pendingDown;

    /**
     * Tick count to restore into stateT after resumeDown re-enters pendingDown.
     */
    private int pendingDownT;
    /**
     * True while the head is locked onto a visible target in WATCH; it drives lockW toward 1.
     */
    private boolean locked;

    /**
     * Result of the last scan; it is only refreshed every fifth tick, so it can lag by up to four
     * ticks.
     */
    private boolean visible;
    @Nullable
    private Player target;
    @Nullable
    private Vec3 lastSeen;

    /**
     * Starts far in the past so that the now minus lastSeenAt check against LOOK_SETTLE already
     * passes before anything was seen.
     */
    private long lastSeenAt = -100000L;
    /**
     * Tick at which the current unbroken sighting began; -1 means not seen. Mark strength and the
     * mark delay count from it.
     */
    private long seenSince = -1L;
    /**
     * No new search starts before this tick; it is set after peeks and after failed searches.
     */
    private long coolUntil;
    /**
     * Set by a head hit while peeking, and also pushed into coolUntil.
     */
    private long hitUntil;
    /**
     * Tick at which a closed mob opens on schedule; it is set on entering CLOSED.
     */
    private long nextWatch;
    /**
     * Earliest tick for the next head or base puff, shared by both puff kinds.
     */
    private long puffReady;
    /**
     * Starts far in the past so that the first PhyllosensCall is never held back by CALL_REFRESH.
     */
    private long lastCall = -100000L;

    /**
     * Tick countdowns for pending puffs; -1 means none pending, and 0 fires on the next puffs
     * call.
     */
    private int pendingHeadPuff = -1;
    private int pendingBasePuff = -1;
    @Nullable
    private Vec3 basePuffAt;
    @Nullable
    private Vec3 headPuffAt;

    /**
     * Player currently receiving gaze packets. Phases sent are 0 to start, 1 each scan, 2 once
     * when marked, and 3 to end.
     */
    @Nullable
    private ServerPlayer gazeTo;
    /**
     * Whether phase 2 was already sent to gazeTo; it is cleared when gazeTo changes.
     */
    private boolean markSent;
    /** 標識を送った tick。 */
    private long markAt = -1L;

    /**
     * Kind of the current or last peek; it selects the PEEK_T timing and the animations.
     */
    private PeekKind kind = PeekKind.GAP;
    /**
     * Tip values of the peek pose, kept for the public getters.
     */
    private double peekR;
    private double peekY;
    private double peekYaw;
    @Nullable
    private TowerNeck.Pose peekPose;

    /**
     * World point the peeking head is blended toward by peekW in updateHead.
     */
    @Nullable
    private Vec3 peekHead;
    /**
     * Blend from 0 to 1 between the table head and the peek head.
     */
    private float peekW;
    /**
     * Blend from 0 to 1 that applies lockYaw to the WATCH pose.
     */
    private float lockW;
    /**
     * Head yaw offset in degrees, clamped to plus or minus 178 while locked.
     */
    private double lockYaw;

    /**
     * Point being looked at; while it has zero length it counts as unset, both in lookAt and in
     * tableLook.
     */
    private Vec3 look = Vec3.f_82478_;
    /**
     * Smoothed head position, moved at most 1 to 1.5 blocks per tick; it is created on the first
     * server tick and used as the origin of every sight ray.
     */
    private Vec3 headEst;
    private Vec3 lookDirEst = new Vec3(0, 0, 1);

    /**
     * Pending opening and gap searches; both are cleared by startPeek, by losing the target and on
     * CLOSED, CLOSING and COLLAPSE.
     */
    @Nullable
    private OpeningSearch search;
    @Nullable
    private GapSearch gap;

    /**
     * Human-readable reason for the latest decision; lastWhy holds the per-distance failure list
     * from openingHead.
     */
    public String note = "-";
    private String lastWhy = "";
    /**
     * When set, scan considers only this player instead of querying the area, though it is still
     * filtered by watchable.
     */
    @Nullable
    public Player forcedTarget;

    /** tick ごとの処理時間の集計。 */
    private static long statTick = Long.MIN_VALUE;

    /**
     * Sum of nanos for the game tick in statTick. The statics are shared by all instances, so one
     * game tick sums every mob.
     */
    private static long statCur;
    public static volatile long statWorst;
    public static volatile long statSum;
    public static volatile long statTicks;
    public static volatile long statCalls;
    /** クライアント側で同期値から逆算した覗き姿勢。 */
    @Nullable
    private TowerNeck.Pose clientPose;

    /**
     * Last kind and retract values used to solve clientPose, compared in clientTick to skip
     * re-solving.
     */
    private PeekKind clientKind = PeekKind .GAP;
    /**
     * NaN never passes the greater-than-0.01 check, so the first solve comes from clientPose being
     * null, not from these values.
     */
    private float clientR = Float.NaN;
    private float clientY = Float.NaN;

    /**
     * Package-private; the entity creates and owns it.
     */
    PhyllosensWatch(PhyllosensEntity mob) {
        this.mob = mob;
    }

    public State state() {
        return state;
    }

    public int serial() {
        return serial;
    }

    public int stateTicks() {
        return stateT;
    }

    public boolean locked() {
        return locked;
    }

    public boolean seesTarget() {
        return visible;
    }

    public PeekKind peekKind() {
        return kind;
    }

    public double peekR() {
        return peekR;
    }

    public double peekY() {
        return peekY;
    }

    public double peekYaw() {
        return peekYaw;
    }

    public float peekWeight() {
        return peekW;
    }

    public float lockWeight() {
        return lockW;
    }

    public double lockYaw() {
        return lockYaw;
    }

    /**
     * 目線の先。未設定なら本体の上。
     */
    public Vec3 lookAt() {
        // With no look point yet, the result is 21 blocks above the body position.
        return look.m_82556_() == 0 ? mob.m_20182_().m_82520_(0, 21.0, 0) : look;
    }

    @Nullable
    public Vec3 peekHeadPoint() {
        return peekHead;
    }

    // ────────────────────────────────────────────────────────────────────
    // 毎 tick
    // ────────────────────────────────────────────────────────────────────

    /**
     * 状態機械の本体。
     */
    void tick() {
        // Only a server level runs the machine; the client side is fed through clientTick.
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        // Start time for record, which adds this call's cost to the per-tick stats.
        final long t0 = System.nanoTime();
        long now = level.m_46467_();

        // ===== 再ロードを跨いだ倒れ状態の回復 =====
        resumeDown();

        // ===== 状態内の進行 =====
        stateT++;

        // ===== 目標の走査 =====
        // 個体ごとに時刻をずらして 5 tick に一度。
        if (headEst == null) headEst = tableHead(State.CLOSED);
        // Only these states may report visible, so a closed, opening or downed mob never sees,
        // marks or searches.
        boolean watching = switch (state) {
            case WATCH, PEEK_IN, PEEK, PEEK_OUT -> true;
            default -> false;
        };
        // The entity number spreads mobs across five phases: with a value of 7, scans run when now
        // leaves a remainder of 3 on division by 5.
        if ((now + mob.m_19879_()) % 5 == 0) {
            scan(level, watching);
        }

        // Runs before the state switch, so a countdown set during the previous tick or by a hit
        // between ticks advances here.
        puffs(level);

        switch (state) {
            case WATCH -> watch(level, now);
            case PEEK_IN -> {
                ActionTiming t = PEEK_T[kind.ordinal()];
                // The numerator is negative during the lead ticks and smooth clamps it to 0, so
                // the head stays put until lead has passed and reaches full weight at lead plus
                // windup.
                peekW = smooth((float) (stateT - t.lead()) / t.windup());
                aimLook();
                // Enters PEEK once executeStart is reached; peek then holds peekW at 1.
                if (stateT >= t.executeStart()) enter(State.PEEK);
            }
            case PEEK -> peek(level, now);
            case PEEK_OUT -> {
                ActionTiming t = PEEK_T[kind.ordinal()];
                // Fades from 1 to 0 over recover ticks, then waits until recover plus lead before
                // WATCH resumes.
                peekW = 1f - smooth((float) stateT / t.recover());
                if (stateT >= t.recover() + t.lead()) enter(State.WATCH);
            }
            case CLOSED -> closed(now);
            case OPENING -> {
                if (stateT >= OPEN.total()) enter(State.WATCH);
            }
            case CLOSING -> {
                if (stateT >= CLOSE.total()) enter(State.CLOSED);
            }
            case RECOIL -> {
                // Starting from full weight, the peek blend reaches 0 after six ticks of 0.17.
                peekW = Math.max(0, peekW - 0.17f);
                if (stateT >= RECOIL_T.total()) enter(State.WATCH);
            }
            case WAKE -> {
                if (stateT >= WAKE_T.total()) enter(State.WATCH);
            }
            case COLLAPSE -> {
                if (stateT >= COLLAPSE_T.total()) enter(State.STUN);
            }
            case STUN -> {
                if (stateT >= STUN_TICKS) enter(State.RISE);
            }
            case RISE -> {
                if (stateT >= RISE_T.total()) {
                    // Restoring the plates first keeps resumeDown from pulling the mob back into
                    // STUN on the next tick.
                    mob.restorePlates();
                    enter(State.CLOSED);
                }
            }
            default -> { /* DEAD */
            }
        }

        // lockW moves toward its target by at most 0.12 up or 0.15 down per tick; from 0 it
        // reaches 1 on the ninth tick.
        float lockTarget = (state == State.WATCH && locked) ? 1f : 0f;
        lockW += Mth.m_14036_(lockTarget - lockW, -0.15f, 0.12f);
        // Outside WATCH, a further 0.1 is removed, so lockW can fall by up to 0.25 per tick.
        if (state != State.WATCH) lockW = Math.max(0, lockW - 0.1f);
        final boolean peeping = state == State.PEEK_IN
            || state == State.PEEK
            || state == State.PEEK_OUT
            || state == State.RECOIL;
        // Weight left over after a peek drains at 0.15 per tick in any state that does not peek.
        if (!peeping) peekW = Math.max(0, peekW - 0.15f);
        // Runs after both weights are settled, so the head target reflects this tick's values.
        updateHead();

        record(now, System.nanoTime() - t0);
    }

    /**
     * 平らに始めて平らに終える補間。
     */
    private static float smooth(float t) {
        // Smoothstep on the clamped input: 0.25 gives 0.15625, 0.5 gives 0.5, and 1 gives 1, with
        // zero slope at both ends.
        float c = Mth.m_14036_(t, 0f, 1f);
        return c * c * (3f - 2f * c);
    }

    /**
     * tick ごとの処理時間を集計する。
     */
    private static void record(long gameTime, long nanos) {
        // A new game tick closes the total of the previous one; the first call ever finds
        // Long.MIN_VALUE and just starts counting.
        if (gameTime != statTick) {
            if (statTick != Long.MIN_VALUE) {
                statWorst = Math.max(statWorst, statCur);
                statSum += statCur;
                statTicks++;
            }
            statTick = gameTime;
            statCur = 0;
        }
        statCur += nanos;
        statCalls++;
    }

    public static void resetStats() {
        // Clears the published totals and the running tick, so the next record call starts fresh.
        statWorst = statSum = statTicks = statCalls = 0;
        statCur = 0;
        statTick = Long.MIN_VALUE;
    }

    // ────────────────────────────────────────────────────────────────────
    // セーブ
    // ────────────────────────────────────────────────────────────────────

    private static boolean isDown(State s) {
        // The three states that are saved and restored, and that block a new collapse.
        return s == State.COLLAPSE || s == State.STUN || s == State.RISE;
    }

    public static final String TAG_DOWN = "OvDownState";
    public static final String TAG_DOWN_T = "OvDownTicks";

    /** 倒れている間だけ状態を保存する。 */
    void save(CompoundTag tag) {
        // Other states are not saved, so a reload starts from the default CLOSED unless plates are
        // broken.
        if (!isDown(state)) return;
        tag.m_128359_(TAG_DOWN, state.name());
        tag.m_128405_(TAG_DOWN_T, stateT);
    }

    void load(CompoundTag tag) {
        pendingDown = null;
        // An absent key leaves pendingDown null; the saved state is only applied on the next tick,
        // through resumeDown.
        if (!tag.m_128441_(TAG_DOWN)) return;
        try {
            // valueOf throws IllegalArgumentException for a name not in State, which the catch
            // below absorbs.
            State s = State.valueOf(tag.m_128461_(TAG_DOWN));
            if (isDown(s)) {
                pendingDown = s;
                pendingDownT = tag.m_128451_(TAG_DOWN_T);
            }
        } catch (IllegalArgumentException ignored) {
            // 未知の値は無視する。
        }
    }

    /**
     * 保存されていた倒れ状態を戻す。板が 2 枚以上折れたままなら倒れた状態から始める。
     */
    private void resumeDown() {
        // enter sets stateT to 0, so the saved tick count is written after it; the restored phase
        // then resumes where it was saved.
        if (pendingDown != null) {
            State s = pendingDown;
            pendingDown = null;
            enter(s);
            stateT = pendingDownT;
            return;
        }
        // Checked every tick: a mob outside the down states and DEAD with two or more broken
        // plates is put into STUN, even after a load without saved data.
        if (!isDown(state) && state != State.DEAD && mob.brokenPlates() >= 2) {
            note = "折れたまま読み込まれた: 倒れている段から";
            enter(State.STUN);
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // 遷移
    // ────────────────────────────────────────────────────────────────────

    void enter(State s) {
        // Every transition resets the phase clock, the loss counter and the peek retries, and
        // bumps serial.
        state = s;
        stateT = 0;
        serial++;
        lost = 0;
        tries = 0;

        switch (s) {
            // Restarting seenSince makes the 40-tick mark delay count again from the first scan
            // that sees the player.
            case OPENING, WAKE:
                seenSince = -1;
                break;
            case CLOSED:
                locked = false;
                // Sets the next scheduled opening WATCH_EVERY ticks from now.
                nextWatch = mob.m_9236_().m_46467_() + WATCH_EVERY;
                // Dropping the searches keeps a half-done search from resuming after a later
                // opening.
                search = null;
                gap = null;
                break;
            case WATCH:
                locked = false;
                seenSince = -1;
                break;
            case CLOSING, COLLAPSE:
                locked = false;
                search = null;
                gap = null;
                break;
            case PEEK_IN:
                seenSince = -1;
                break;
            default:
                break;
        }
    }

    /**
     * 生きていて、クリエイティブでも観戦者でもないプレイヤー。
     */
    static boolean watchable(Player p) {
        // Used both as the area-query filter and again on each candidate, so forcedTarget is
        // checked as well.
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_();
    }

    /**
     * 一番近い監視対象を選び、見えているかを調べる。
     */
    private void scan(ServerLevel level, boolean watching) {
        // The box is a cube of plus or minus 128, but bestD starts at 128 squared, so a player in
        // a box corner farther than 128 blocks away is never chosen.
        final double r = SIGHT_RANGE;
        List<Player> cand = forcedTarget != null
            ? List.of(forcedTarget)
            : level.m_6443_(
                Player.class,
                mob.m_20191_().m_82377_(r, r, r),
                PhyllosensWatch::watchable);
        Player best = null;
        double bestD = r * r;
        for (Player p : cand) {
            if (!watchable(p)) continue;
            double d = p.m_20280_(mob);
            // With equal distances, the later candidate in the list wins.
            if (d <= bestD) {
                bestD = d;
                best = p;
            }
        }
        target = best;

        boolean wasVisible = visible;
        // The ray runs from eye(), which is the smoothed head plus 0.44 along the look direction,
        // to the player's eye point.
        visible = watching && best != null && StiltSight.canSee(level, eye(), best.m_146892_());

        long now = level.m_46467_();
        if (visible) {
            // A sighting restarts when the previous scan did not see, or when enter cleared
            // seenSince.
            if (!wasVisible || seenSince < 0) seenSince = now;
            lastSeen = best.m_20182_();
            lastSeenAt = now;

            // 対象が変わったら前の相手への注視を終えてから始める。
            if (best instanceof ServerPlayer sp) {
                // Switching players first ends the old gaze with phase 3, then starts the new one
                // with phase 0 and an unsent mark.
                if (gazeTo != sp) {
                    gazeLost();
                    gazeTo = sp;
                    markSent = false;
                    gaze(sp, (byte) 0, 0f);
                }
                // Strength ramps over MARK_DELAY: 20 ticks into a sighting it is 0.5. Because
                // scans run every fifth tick, it rises in steps of 0.125.
                float strength = Mth.m_14036_((now - seenSince) / (float) MARK_DELAY, 0f, 1f);
                gaze(sp, (byte) 1, strength);
            }
        } else {
            // Any scan without a sighting ends the gaze, so a marked player gets phase 3 as soon
            // as line of sight breaks.
            seenSince = -1;
            gazeLost();
        }
    }

    private void gaze(ServerPlayer to, byte phase, float strength) {
        long now = mob.m_9236_().m_46467_();
        // Both ages are -1 when not applicable and are capped near Integer.MAX_VALUE, so the int
        // cast cannot wrap.
        int visibleFor = seenSince < 0
            ? -1
            : (int) Math.min(Integer.MAX_VALUE - 2, now - seenSince);
        int markedAt = markSent && markAt >= 0
            ? (int) Math.min(Integer.MAX_VALUE - 2, now - markAt)
            : -1;
        PacketDistributor.sendToPlayer(
            to,
            new PhyllosensGazePayload(phase, mob.m_19879_(), strength, visibleFor, markedAt));
    }

    // ────────────────────────────────────────────────────────────────────
    // 注視と標識
    // ────────────────────────────────────────────────────────────────────

    private void gazeLost() {
        // Sends phase 3 only when a gaze is active, so repeated calls are harmless.
        if (gazeTo != null) {
            gaze(gazeTo, (byte) 3, 0f);
            gazeTo = null;
        }
    }

    /**
     * Does nothing until the current target has been visible without a break for MARK_DELAY ticks.
     */
    private void markIfSeen(long now) {
        Player t = target;
        if (!visible || t == null || seenSince < 0) return;
        if (now - seenSince < MARK_DELAY) return;

        // The PHYLLOSENS_WATCH check on the target is taken before mark is applied, so it reflects
        // the state before this call.
        boolean overModel = t.m_21023_(ModPhyllosens.PHYLLOSENS_WATCH.get());

        PhyllosensWatchEffect.mark(t);
        // Phase 2 is sent once per gaze target; markAt then lets later packets report how long ago
        // the mark landed.
        if (!markSent && t == gazeTo && gazeTo != null) {
            markSent = true;
            markAt = now;
            gaze(gazeTo, (byte) 2, 1f);
        }
        // When that earlier check was true, calls are throttled to one per CALL_REFRESH ticks;
        // otherwise every qualifying scan calls again.
        if (overModel && now - lastCall < CALL_REFRESH) return;
        lastCall = now;
        PhyllosensCall.seen(mob, t);
        // The mobs around are guided toward what it saw.
        if (mob.m_9236_() instanceof ServerLevel level) {
            PhyllosensInfluence.guideAllies(level, mob,
                OvergrownVegetationConfig.COMMON.phyllosensScoutGuidanceRange.get());
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // closed
    // ────────────────────────────────────────────────────────────────────

    /** 目の高さの上が空に開いていないか。 */
    private static boolean coverOver(ServerLevel level, Vec3 pos) {
        // Tests the block 1.6 above the given position, roughly at eye height for a position at
        // the feet.
        return !OpeningSearch.skyOpen(
            level,
            BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ + 1.6, pos.f_82481_));
    }

    // ────────────────────────────────────────────────────────────────────
    // 哨戒
    // ────────────────────────────────────────────────────────────────────

    public boolean devHold;
    public boolean devLock;

    /**
     * A target must exist even for the scheduled opening; with no player in range the mob stays
     * closed.
     */
    private void closed(long now) {
        if (devHold) return;
        if (target == null) return;
        double distance = target.m_20270_(mob);
        // It opens on schedule, or early when the target is within NOTICE_RANGE and at least
        // CLOSED_NOTICE ticks have passed since closing.
        if (now >= nextWatch || (distance <= NOTICE_RANGE && stateT >= CLOSED_NOTICE)) enter(State.OPENING);
    }

    private void watch(ServerLevel level, long now) {
        if (devHold) {
            // In dev hold, the lock is only overridden by devLock once it is already engaged.
            if (lockW > 0 || locked) locked = devLock;
            return;
        }
        Player t = target;

        if (visible && t != null) {
            locked = true;
            lost = 0;
            search = null;
            gap = null;
            look = t.m_146892_();
            double[] f = TowerNeck.toFile(t.m_146892_(), mob.m_20182_(), mob.m_146908_());
            double wantYaw = TowerNeck.fileToPlane(shape, f)[2];
            // Yaw steps at most 6 degrees per tick toward the wanted value: from 0 toward 20 it
            // goes 6, 12, 18, 20.
            lockYaw = Mth.m_14008_(lockYaw + Mth.m_14008_(wantYaw - lockYaw, -6, 6), -178, 178);
            markIfSeen(now);

        } else if (locked && ++lost > 40) {
            locked = false;
        }
        // 興味を失ったら正面へ戻る
        if (!locked) lockYaw += Mth.m_14008_(-lockYaw, -3, 3);

        // 見失った相手を、冷却が明けてから探す
        if (!visible && t != null && now >= coolUntil && now >= hitUntil && stateT >= LOOK_SETTLE
            && now - lastSeenAt >= LOOK_SETTLE) {
            // Returning here skips the closing check below, so the mob stays open while a search
            // is still running.
            if (search != null || gap != null) {
                continueSearch(level, t);
                return;
            }

            boolean covered = coverOver(level, t.m_20182_());
            double flat = Math.sqrt(sq(t.m_20185_() - mob.m_20185_()) + sq(t.m_20189_() - mob.m_20189_()));
            // A covered target that was seen within SEEN_MEMORY ticks and stands within 14.5
            // blocks horizontally gets an opening search around its last-seen block.
            if (covered && lastSeen != null && now - lastSeenAt <= SEEN_MEMORY && flat <= 14.5) {
                startOpeningSearch();
                return;
            }
            // An uncovered target within NOTICE_RANGE gets a gap search aimed at its current eye
            // point.
            if (!covered && t.m_20270_(mob) <= NOTICE_RANGE) {
                gap = new GapSearch(t.m_146892_());
                note = "木々の間を探す";
                return;
            }
        }
        if (t == null) {
            search = null;
            gap = null;
        }
        // Closes only after WATCH_FOR ticks in WATCH with no lock and no search; returning from a
        // peek re-enters WATCH and restarts this count.
        if (stateT > WATCH_FOR && !locked && search == null && gap == null) enter(State.CLOSING);
    }

    private static double sq(double v) {
        return v * v;
    }

    /**
     * 最後に姿を見た位置の周りで、本体から首が届く範囲の開口を探し始める。
     */
    private void startOpeningSearch() {
        // Requires lastSeen to be non-null, which the caller checks. The body position is captured
        // here, so the filter judges reach from where the body stood at the start.
        Vec3 p = mob.m_20182_();
        int baseY = Mth.m_14107_(p.f_82480_);
        search = new OpeningSearch(
            BlockPos.m_274446_(lastSeen),
            OPENING_RADIUS,
            at -> {
                // A cell passes when its centre lies within PEEK_REACH horizontally of the body
                // axis and its y lies between one below and nine above the body's block y.
                double dx = at.m_123341_() + 0.5 - p.f_82479_;
                double dz = at.m_123343_() + 0.5 - p.f_82481_;
                return dx * dx + dz * dz <= PEEK_REACH * PEEK_REACH
                    && at.m_123342_() >= baseY - 1
                    && at.m_123342_() <= baseY + 9;
            });
        note = "開口を探す";
    }

    // ────────────────────────────────────────────────────────────────────
    // 捜索
    // ────────────────────────────────────────────────────────────────────

    private void continueSearch(ServerLevel level, Player target) {
        // Needs at least SLICE_NANOS of the level's shared CoarseDetour budget; the finally block
        // charges the time actually used.
        if (CoarseDetour.remaining(level) < SLICE_NANOS) return;
        long t0 = System.nanoTime();
        try {
            if (search != null) {
                // 最後に見た位置の近くに居れば今の目、離れていれば最後に見た位置の目の高さを狙う
                Vec3 aim = lastSeen != null && target.m_20238_(lastSeen) < 9.0
                    ? target.m_146892_()
                    : lastSeen != null
                        ? lastSeen.m_82520_(0, 1.6, 0)
                        : target.m_146892_();
                // Examines up to OPENING_CELLS cells per call; a null result means the search is
                // unfinished and continues on a later tick.
                OpeningSearch.Result goal = search.step(level, aim, mob.m_20182_(), OPENING_CELLS);
                if (goal == null) return;
                search = null;
                // A finished search without a cell means no usable opening, so a PEEK_COOLDOWN is
                // imposed.
                if (goal.cell() == null) {
                    note = "開口なし";
                    coolUntil = level.m_46467_() + PEEK_COOLDOWN;
                    return;
                }
                // An opening was found but no head position there could see the aim; lastWhy lists
                // the reason for each distance tried.
                if (!openingHead(level, goal, aim)) {
                    note = "開口 " + goal.cell().m_123344_() + " に頭が届かない" + lastWhy;
                    coolUntil = level.m_46467_() + PEEK_COOLDOWN;
                }
                return;
            }

            if (gap == null) return;
            // step spends at most SLICE_NANOS counted from t0; a null result before done() means
            // it resumes next tick.
            Vec3 shown = gap.step(level, t0);
            if (shown == null && !gap.done()) return;
            GapSearch g = gap;
            gap = null;
            if (shown != null) {
                startPeek(g.kind, g.pose, shown, g.eye);
            } else {
                // tried reports how many candidates passed the distance filter before the search
                // ran out.
                note = "木々の間に覗ける所が無い(" + g.tried + ")";
                coolUntil = level.m_46467_() + PEEK_COOLDOWN;
            }
        } finally {
            CoarseDetour.spend(level, System.nanoTime() - t0);
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // 首
    // ────────────────────────────────────────────────────────────────────

    /**
     * 首を通さないブロック。空気と葉以外で当たり判定のあるもの。
     */
    static boolean neckBlocks(Level level, BlockPos pos) {
        // Air, the tagged blocks and OvergrownLeavesBlock let the neck through; everything else
        // blocks only when its collision shape is not empty.
        BlockState s = level.m_8055_(pos);
        if (s.m_60795_() || s.m_204336_(BlockTags.f_13035_) || s.m_60734_() instanceof OvergrownLeavesBlock) {
            return false;
        }
        return !s.m_60812_(level, pos).m_83281_();
    }

    /**
     * 首の節の間を 0.5 刻みで調べ、ブロックに当たらず本体の足元より上に収まるか。
     */
    private boolean neckClear(Level level, TowerNeck.Pose p) {
        // Joint 1 is the start point and is not sampled itself; each later segment is sampled in
        // steps of at most half a block.
        Vec3 origin = mob.m_20182_();
        float yaw = mob.m_146908_();
        Vec3 prev = TowerNeck.toWorld(TowerNeck.jointFile(shape, p, 1), origin, yaw);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int i = 2; i <= shape.segments(); i++) {
            Vec3 c = TowerNeck.toWorld(TowerNeck.jointFile(shape, p, i), origin, yaw);
            // A segment 1.3 blocks long gives 3 samples, at one third, two thirds and the end.
            int n = Math.max(1, (int) Math.ceil(c.m_82554_(prev) / 0.5));
            for (int k = 1; k <= n; k++) {
                Vec3 at = prev.m_165921_(c, k / (double) n);
                if (neckBlocks(
                    level,
                    pos.m_122178_(
                        Mth.m_14107_(at.f_82479_),
                        Mth.m_14107_(at.f_82480_),
                        Mth.m_14107_(at.f_82481_)))) return false;
            }
            // A joint less than 0.2 above the body's feet also fails, which keeps the head from
            // dipping to the ground.
            if (c.f_82480_ < origin.f_82480_ + 0.2) return false;
            prev = c;
        }
        return true;
    }

    /**
     * 首の関節が塔の本体に食い込まないか。本体の高さ以下では、高さに応じて細くなる半径を避ける。
     */
    private boolean clearOfTower(TowerNeck.Pose p) {
        // Joints from 3 onward are checked; file units are divided by 16 to get blocks.
        for (int i = 3; i <= shape.segments(); i++) {
            double[] f = TowerNeck.jointFile(shape, p, i);
            double ph = f[1] / 16.0;
            double pr = Math.sqrt(f[0] * f[0] + f[2] * f[2]) / 16.0;
            // Above 12.6 blocks the tower no longer constrains the neck.
            if (ph > 12.6) continue;
            // The required clearance shrinks from 2.15 at the base toward 0.9 at 12.6 blocks high,
            // and 0.25 is added as margin.
            double swing = Mth.m_14139_(Mth.m_14008_(ph / 12.6, 0.0, 1.0), 2.15, 0.9);
            if (pr < swing + 0.25) return false;
        }
        return true;
    }

    // ────────────────────────────────────────────────────────────────────
    // 覗きの位置
    // ────────────────────────────────────────────────────────────────────

    /**
     * 頭をその点へ運ぶ姿勢。届かなければ null。
     */
    @Nullable
    TowerNeck.Pose solveTo(Vec3 eye, PeekKind kind) {
        // Converts the target point into the body frame and then into the neck plane, and solves
        // from the seed posture for the given kind.
        double[] f = TowerNeck.toFile(eye, mob.m_20182_(), mob.m_146908_());
        double[] q = TowerNeck.fileToPlane(shape, f);
        TowerNeck.Pose p = TowerNeck.solve(shape, seed(kind), q[0], q[1], q[2]);
        // A miss above 8 is treated as out of reach.
        return p.miss() > 8 ? null : p;
    }

    static double[] seed(PeekKind kind) {
        return switch (kind) {
            case GAP -> TowerNeck.PEEK_GAP;
            case TOP -> TowerNeck.PEEK_TOP;
            case SIDE -> TowerNeck.PEEK_SIDE;
        };
    }

    /**
     * 頭の前と、その左右から目標の目が見えるか。
     */
    private static boolean seesWell(Level level, Vec3 head, Vec3 eye) {
        // The rays start 0.44 in front of the head, the same offset eye() uses.
        Vec3 d = eye.m_82546_(head).m_82541_();
        Vec3 at = head.m_82549_(d.m_82490_(0.44));
        // Side offsets of 0.2 run horizontally, perpendicular to the ray; a straight vertical ray
        // falls back to the x axis.
        Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_);
        if (side.m_82556_() < 1e-6) side = new Vec3(1, 0, 0);
        side = side.m_82541_().m_82490_(0.2);
        return StiltSight.canSee(level, at, eye)
            && StiltSight.canSee(level, at.m_82549_(side), eye)
            && StiltSight.canSee(level, at.m_82546_(side), eye);
    }

    private double flatFromAxis(Vec3 p) {
        return Math.sqrt(sq(p.f_82479_ - mob.m_20185_()) + sq(p.f_82481_ - mob.m_20189_()));
    }

    /**
     * 開口から外へ出した頭の位置を外側から順に試し、目標が見える所があれば覗きを始める。
     */
    private boolean openingHead(ServerLevel level, OpeningSearch.Result goal, Vec3 aim) {
        // The head is placed outside the opening along the horizontal part of its direction, at
        // the cell centre plus d times that direction.
        Vec3 cell = Vec3.m_82512_(goal.cell());
        Vec3 out = new Vec3(goal.dir().m_122429_(), 0, goal.dir().m_122431_());
        // 開口のセルが塞がっていれば、より外側から試す
        double[] dists = !level.m_8055_(goal.cell()).m_60795_()
            ? new double[] {2.8, 2.5, 2.2, 1.9, 1.6}
            : new double[] {2.2, 1.9, 1.6, 1.3, 1.0};
        StringBuilder why = new StringBuilder();
        for (double d : dists) {
            Vec3 at = cell.m_82549_(out.m_82490_(d));
            // Within 4.5 blocks of the body axis the top posture is used, farther out the side
            // posture.
            PeekKind k = flatFromAxis(at) <= 4.5 ? PeekKind.TOP : PeekKind.SIDE;
            TowerNeck.Pose p = solveTo(at, k);
            if (p == null) {
                why.append(" 届かず");
                continue;
            }
            Vec3 head = headOf(p);
            if (StiltSight.blocks(level, BlockPos.m_274446_(head))) {
                why.append(" 頭が埋まる");
            } else if (!neckClear(level, p)) {
                why.append(" 首が通らない");
            } else if (!clearOfTower(p)) {
                why.append(" 塔に刺さる");
            } else if (StiltSight.canSee(level, head.m_82549_(aim.m_82546_(head).m_82541_().m_82490_(0.44)), aim)) {
                note = String.format(Locale.ROOT, "開口 %s を%s覗く(外へ %.1f)",
                    goal.cell().m_123344_(), k == PeekKind.TOP ? "上から" : "横から", d);
                startPeek(k, p, head, aim);
                return true;
            } else {
                why.append(" 見えない");
            }
        }
        // Only reached when every distance failed; the per-distance reasons are kept for the note.
        lastWhy = why.toString();
        return false;
    }

    /**
     * World position of the head for a pose, using the body's current position and yaw.
     */
    Vec3 headOf(TowerNeck.Pose p) {
        return TowerNeck.headWorld(shape, p, mob.m_20182_(), mob.m_146908_());
    }

    /** 木々の間から覗くときの、本体からの水平距離の候補。 */
    private static final double[] GAP_DIST = {6, 8, 4, 10};

    /** 目標の方向からずらす角度(度)の候補。 */
    private static final double[] GAP_TURN = {0, 20, -20, 40, -40};

    /** 本体の足元からの高さの候補。 */
    private static final double[] GAP_HEIGHT = {
        9,
        6,
        11,
        4,
        2.5
    };

    /**
     * 本体の周りで木々の間から覗ける頭の位置を、tick をまたいで少しずつ探す。
     */
    final class GapSearch {
        /**
         * A fixed grid of 4 distances by 5 heights by 5 turns gives 100 candidates, visited in
         * index order across ticks.
         */
        final Vec3 eye;
        int index;
        /**
         * Counts candidates that passed the in-front-of-target filter, for the failure note.
         */
        int tried;
        PeekKind kind = PeekKind.GAP;
        TowerNeck.Pose pose;

        GapSearch(Vec3 eye) {
            this.eye = eye;
        }

        boolean done() {
            return index >= GAP_DIST.length * GAP_HEIGHT.length * GAP_TURN.length;
        }

        @Nullable
        Vec3 step(ServerLevel level, long t0) {
            // toEye is atan2 of dz over dx, so cosine feeds x and sine feeds z.
            Vec3 o = mob.m_20182_();
            double toEye = Math.atan2(eye.f_82481_ - o.f_82481_, eye.f_82479_ - o.f_82479_);
            while (!done()) {
                if (System.nanoTime() - t0 > SLICE_NANOS) return null;
                int i = index++;
                // Distance varies fastest, then height, then turn: index 27 gives distance 10,
                // height 6 and a turn of 20 degrees.
                double dist = GAP_DIST[i % GAP_DIST.length];
                double height = GAP_HEIGHT[i / GAP_DIST.length % GAP_HEIGHT.length];
                double turn = Math.toRadians(GAP_TURN[i / (GAP_DIST.length * GAP_HEIGHT.length)]);
                // 目標より手前に収まる距離だけ試す
                if (dist > Math.sqrt(sq(eye.f_82479_ - o.f_82479_) + sq(eye.f_82481_ - o.f_82481_)) - 1.0) continue;
                Vec3 at = new Vec3(
                    o.f_82479_ + Math.cos(toEye + turn) * dist,
                    o.f_82480_ + height,
                    o.f_82481_ + Math.sin(toEye + turn) * dist);
                tried++;
                // High candidates use the gap posture; lower ones use top within 4.5 blocks of the
                // axis and side beyond.
                PeekKind k = height >= 6.0 ? PeekKind.GAP : dist <= 4.5 ? PeekKind.TOP : PeekKind.SIDE;
                // A blocked point is rejected before the costlier neck solve.
                if (StiltSight.blocks(level, BlockPos.m_274446_(at))) continue;
                TowerNeck.Pose p = solveTo(at, k);
                if (p == null) continue;
                Vec3 head = headOf(p);
                // The head cell, tower clearance, neck path and a three-ray sight check must all
                // pass.
                if (!StiltSight.blocks(level, BlockPos.m_274446_(head)) && clearOfTower(p)
                    && neckClear(level, p) && seesWell(level, head, eye)) {
                    kind = k;
                    pose = p;
                    note = String.format(Locale.ROOT, "木々の間から覗く(%s・横 %.0f 高さ %.0f 回し %.0f)",
                        k, dist, height, Math.toDegrees(turn));
                    return head;
                }
            }
            return null;
        }
    }

    /**
     * Shared entry into a peek from both searches and devPeek; it records the pose for the client
     * sync and clears both searches.
     */
    private void startPeek(
        PeekKind kind,
        TowerNeck.Pose pose,
        Vec3 head,
        Vec3 eye) {
        this.kind = kind;
        this.peekPose = pose;
        peekR = pose.tipR();
        peekY = pose

            .tipY();
        peekYaw = pose.yaw();
        peekHead = head;
        look = eye;
        search = null;
        gap = null;
        enter(State.PEEK_IN);
    }

    /**
     * While unseen, the look point is frozen once the head is nearly out, and any target 48 blocks
     * away or more is ignored.
     */
    private void aimLook() {
        Player t = target;
        if (t == null) return;
        if (!visible && peekW >= 0.9f) return;
        if (t.m_20270_(mob) >= 48.0) return;
        look = t.m_146892_();
    }

    /**
     * With devHold set, the peek is held at full weight indefinitely and never ends on its own.
     */
    private void peek(ServerLevel level, long now) {
        if (devHold) {
            peekW = 1f;
            return;
        }
        ActionTiming t = PEEK_T[kind.ordinal()];
        peekW = 1f;
        aimLook();

        Player pl = target;
        // Moving beyond 48 blocks counts as losing the target, and the peek ends.
        if (pl != null && pl.m_20270_(mob) > 48.0) pl = null;
        if (pl == null || stateT >= t.execute()) {
            leavePeek(now);
            return;
        }
        if (visible) {
            tries = 0;
            markIfSeen(now);
        } else if (stateT % 20 == 0 && ++tries > PEEK_RETRIES) {
            note = "隠れ直された";
            leavePeek(now);
        }
    }

    /**
     * Every exit from PEEK goes through here, so a new search waits at least PEEK_COOLDOWN.
     */
    private void leavePeek(long now) {
        coolUntil = now + PEEK_COOLDOWN;
        enter(State.PEEK_OUT);
    }

    // ────────────────────────────────────────────────────────────────────
    // 被弾
    // ────────────────────────────────────────────────────────────────────

    void onHeadHit(DamageSource src) {
        // Relies on headEst having been set by a server tick, since the puff position is taken
        // from it.
        long now = mob.m_9236_().m_46467_();

        switch (state) {
            // A hit while peeking forces a puff past the cooldown and blocks searches for
            // HIT_COOLDOWN ticks.
            case PEEK_IN, PEEK -> {
                hitUntil = now + HIT_COOLDOWN;
                coolUntil = Math.max(coolUntil, hitUntil);
                puffHead(now, true);
                enter(State.RECOIL);
            }
            case CLOSED -> {
                // A closed head hit schedules its puff 7 ticks out without triggering the puff
                // animation, then wakes the mob.
                pendingHeadPuff = 7;
                headPuffAt = headEst.m_82549_(lookDirEst.m_82490_(0.6));
                puffReady = now + PUFF_COOLDOWN;
                enter(State.WAKE);
            }
            // In other states, a head hit only puffs if the shared puff cooldown has expired.
            default -> puffHead(now, false);
        }
    }

    void onPlateHit(int plate, boolean killing, DamageSource src) {

        long now = mob.m_9236_().m_46467_();
        // Plate hits share the puff cooldown with head puffs.
        if (now >= puffReady && state != State.DEAD) {
            puffReady = now + PUFF_COOLDOWN;
            mob.triggerAnim("puff", "base");
            pendingBasePuff = PUFF_BASE_AT;
            Vec3 at = mob.platePos(plate);
            Vec3 o = mob.m_20182_();
            // The base puff sits 1.8 blocks from the axis toward the hit plate, 0.1 above the
            // body's feet.
            Vec3 inward = new Vec3(at.f_82479_ - o.f_82479_, 0, at.f_82481_ - o.f_82481_)
                .m_82541_()
                .m_82490_(1.8);
            basePuffAt = o.m_82549_(inward).m_82520_(0, 0.1, 0);
        }
        // A killing blow that leaves two or more plates broken starts a collapse, unless the mob
        // is already down or dead.
        if (killing && mob.brokenPlates() >= 2) switch (state) {
            case COLLAPSE, STUN, RISE, DEAD -> {
            }
            default -> {
                note = "腰から崩れる";
                enter(State.COLLAPSE);
            }
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // パフ
    // ────────────────────────────────────────────────────────────────────

    private void puffHead(long now, boolean force) {
        if (!force && now < puffReady) return;
        puffReady = now + PUFF_COOLDOWN;
        headPuffAt = headEst.m_82549_(lookDirEst.m_82490_(0.6));
        mob.triggerAnim("puff", "head");
        pendingHeadPuff = PUFF_HEAD_AT;
    }

    private void puffs(ServerLevel level) {
        // Fires when the countdown reads 0 and then leaves it at -1: a value of 3 fires on the
        // fourth puffs call.
        if (pendingHeadPuff >= 0 && pendingHeadPuff-- == 0) {
            Vec3 h = headPuffAt != null ? headPuffAt : headEst.m_82549_(lookDirEst.m_82490_(0.6));
            double r = PUFF_HEAD_RADIUS;
            // The centre is lowered by the radius but never below the body's feet.
            Vec3 center = new Vec3(h.f_82479_, Math.max(mob.m_20186_(), h.f_82480_ - r), h.f_82481_);
            headPuffAt = null;
            PhyllosensSpores.puff(level, mob, center, (float) r);
        }
        // basePuffAt is kept after firing; the next plate hit overwrites it.
        if (pendingBasePuff >= 0) if (pendingBasePuff-- == 0 && basePuffAt != null) {
            PhyllosensSpores.puff(level, mob, basePuffAt, PUFF_BASE_RADIUS);
        }
    }

    /**
     * The gaze is ended before DEAD so the player gets phase 3; in DEAD, scan no longer reports
     * visible.
     */
    void onDeath() {
        gazeLost();
        enter(State.DEAD);
        if (mob.m_9236_() instanceof ServerLevel level) {
            PhyllosensCall.cut(mob, level);
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // 頭の位置
    // ────────────────────────────────────────────────────────────────────

    private Vec3 frame(double[] p) {
        // Converts block offsets into 1/16 file units with z negated, then turns them into world
        // coordinates with the body yaw.
        return TowerNeck.toWorld(
            new double[] {p[0] * 16.0, p[1] * 16.0, -p[2] * 16.0},
            mob.m_20182_(),
            mob.m_146908_());
    }

    /**
     * Rotates a direction offset by placing it as a point and subtracting the body position.
     */
    private Vec3 frameDir(double[] p) {
        return frame(p).m_82546_(mob.m_20182_()).m_82541_();
    }

    /**
     * WATCH and the peek states use the WATCH pose turned by lockYaw scaled by lockW, so the lock
     * fades in smoothly.
     */
    private Vec3 tableHead(State s) {
        return switch (s) {
            case CLOSED, CLOSING, WAKE, RISE, OPENING -> frame(CLOSED_HEAD);
            case RECOIL -> frame(RECOIL_HEAD);
            case COLLAPSE, STUN, DEAD -> frame(DOWNED_HEAD);
            default -> headOf(WATCH_POSE.withYaw(lockYaw * lockW));
        };
    }

    /**
     * Unlike tableHead, OPENING and WAKE fall into the default branch here, so their look already
     * follows the watch logic.
     */
    private Vec3 tableLook(State s) {
        return switch (s) {
            case CLOSED, CLOSING, RISE -> frameDir(CLOSED_LOOK);
            case RECOIL -> frameDir(RECOIL_LOOK);
            case COLLAPSE, STUN, DEAD -> frameDir(DOWNED_LOOK);
            default -> {
                Vec3 h = headOf(WATCH_POSE.withYaw(lockYaw * lockW));
                Vec3 body = Vec3.m_82498_(20f, mob.m_146908_() + (float) (lockYaw * lockW));
                // Looks at the look point only while some lock weight remains and a point is set;
                // otherwise it faces the body direction.
                yield lockW > 0 && look.m_82556_() > 0 ? look.m_82546_(h).m_82541_() : body;
            }
        };
    }

    /** 頭の位置と向きを目標へ 1 tick ぶん寄せる。 */
    private void updateHead() {
        // 開閉と起き上がりの途中からは WATCH の位置を目指す
        State s = (state == State.WAKE && stateT > WAKE_T.total() / 2)
            ?
            State.WATCH
            : (state == State.OPENING && stateT > OPEN.total() / 2)
                ? State.WATCH
                : (state == State.CLOSING && stateT < CLOSE.total() / 2)
                    ?
                    State.WATCH
                    : state;
        // Mid-transition targets: WAKE and OPENING aim at the WATCH head after their halfway tick,
        // and CLOSING keeps it until halfway.
        Vec3 headTgt = tableHead(s);
        Vec3 dirTgt = tableLook(s);

        // Peeking blends both position and direction toward the peek head by peekW.
        if (peekPose != null && peekW > 0) {
            headTgt = headTgt.m_165921_(peekHead, peekW);
            Vec3 toLook = look.m_82546_(peekHead);
            if (toLook.m_82556_() > 1e-6) {
                dirTgt = dirTgt.m_165921_(toLook.m_82541_(), peekW).m_82541_();
            }
        }

        Vec3 step = headTgt.m_82546_(headEst);
        double len = step.m_82553_();
        // The head moves up to 1.5 blocks per tick while a peek blend is in progress and 1.0
        // otherwise, and snaps onto the target once within that step. The direction snaps at once.
        double max = (peekW > 0 && peekW < 1) ? 1.5 : 1.0;
        headEst = len <= max ? headTgt : headEst.m_82549_(step.m_82490_(max / len));
        lookDirEst = dirTgt;
    }

    // ────────────────────────────────────────────────────────────────────
    // 視線の原点
    // ────────────────────────────────────────────────────────────────────

    public Vec3 eye() {
        // Sight origin for scan: 0.44 ahead of the head, falling back to the table head before the
        // first tick.
        return (headEst != null ? headEst : tableHead(state)).m_82549_(lookDirEst.m_82490_(0.44));
    }

    /**
     * On the client the position is derived from the synced peek pose, since headEst is only
     * maintained on the server.
     */
    Vec3 headPartCenter() {
        if (mob.m_9236_().m_5776_()) return clientHeadCenter();
        return (headEst != null ? headEst : tableHead(state)).m_82549_(lookDirEst.m_82490_(0.6));
    }

    // ════════════════════════════════════════════════════════════════════
    // アニメ
    // ════════════════════════════════════════════════════════════════════

    public static final RawAnimation A_CLOSED = RawAnimation.begin().thenLoop("idle_closed");

    static final RawAnimation A_OPEN = RawAnimation.begin().thenPlay("watch_windup").thenLoop("watch");

    public static final RawAnimation A_WATCH = RawAnimation.begin().thenLoop("watch");
    static final RawAnimation A_LOCK = RawAnimation.begin().thenPlayAndHold("watch_lock");
    static final RawAnimation A_CLOSE = RawAnimation.begin().thenPlay("watch_recover").thenLoop("idle_closed");

    // PeekKind の順。
    static final RawAnimation[] A_PEEK = new RawAnimation[3];
    static final RawAnimation[] A_PEEK_OUT = new RawAnimation[3];

    static final RawAnimation A_RECOIL = RawAnimation.begin()
        .thenPlay("hit_recoil")
        .thenPlay("hit_recoil_recover")
        .thenLoop("watch");

    static final RawAnimation A_WAKE = RawAnimation.begin().thenPlay("hit_wake").thenLoop("watch");

    static final RawAnimation A_COLLAPSE = RawAnimation.begin().thenPlay("collapse").thenLoop("collapse_stun");

    static final RawAnimation A_RISE = RawAnimation.begin().thenPlay("collapse_recover").thenLoop("idle_closed");
    static final RawAnimation A_DEATH = RawAnimation.begin().thenPlayAndHold("death");

    static {
        // The names are listed in PeekKind order, so index i builds the animations for the kind
        // whose ordinal is i.
        String[] names = {"peek_gap", "peek_top", "peek_side"};
        for (int index = 0; index < 3; index++) {
            A_PEEK[index] = RawAnimation.begin().thenPlay(names[index] + "_windup").thenLoop(names[index]);
            A_PEEK_OUT[index] = RawAnimation.begin().thenPlay(names[index] + "_recover").thenLoop("watch");
        }
    }

    /**
     * Maps each state to its animation; WATCH switches to the held lock animation when the caller
     * reports a lock.
     */
    public static RawAnimation animation(State s, PeekKind k, boolean lockedOn) {
        return switch (s) {
            case CLOSED -> A_CLOSED;
            case OPENING -> A_OPEN;
            case WATCH -> lockedOn ? A_LOCK : A_WATCH;
            case CLOSING -> A_CLOSE;
            case PEEK_IN, PEEK -> A_PEEK[k.ordinal()];
            case PEEK_OUT -> A_PEEK_OUT[k.ordinal()];
            case RECOIL -> A_RECOIL;
            case WAKE -> A_WAKE;
            case COLLAPSE, STUN -> A_COLLAPSE;
            case RISE -> A_RISE;
            case DEAD -> A_DEATH;
        };
    }

    /**
     * Only these two states play a plain looping animation.
     */
    public static boolean keepsLoop(State s) {
        return s == State.WATCH || s == State.CLOSED;
    }

    /**
     * Gives idle_closed for CLOSED and watch for every other state.
     */
    public static String loopName(State s, PeekKind k) {
        return s == State.CLOSED ? "idle_closed" : "watch";
    }

    /**
     * 同期された値をクライアント側に写し、覗き中は姿勢を逆算し直す。
     */
    void clientTick(
        State s,
        float peek,
        float lock,
        float yaw,
        PeekKind k,
        Vector3f retract,
        Vec3 look) {
        // Server-synced values replace local state; tick does not run on the client, so these are
        // the only updates.
        state = s;
        peekW = peek;
        lockW = lock;
        lockYaw = yaw;
        this.look = look;

        // The pose is re-solved only while peeking and when kind, retract x or retract y changed
        // by more than 0.01, or no pose exists yet.
        if (peek > 0
            && (k != clientKind
            || Math.abs(retract.x() - clientR) > 0.01f
            || Math.abs(retract.y() - clientY) > 0.01f
            || clientPose == null)) {
            clientKind = k;
            clientR = retract.x();
            clientY = retract.y();
            clientPose = TowerNeck.solve(shape, seed(k), retract.x(), retract.y(), retract.z());
        } else if (clientPose != null && Math.abs(clientPose.yaw() - retract.z()) > 1e-3) {
            clientPose = clientPose.withYaw(retract.z());
        }
    }

    @Nullable
    public TowerNeck.Pose clientPose() {
        return clientPose;
    }

    /**
     * The solved peek pose is used once peekW exceeds 0.5; below that, the table head for the
     * synced state is used.
     */
    private Vec3 clientHeadCenter() {
        if (clientPose != null && peekW > 0.5f) {
            Vec3 h = headOf(clientPose);
            return h.m_82549_(look.m_82546_(h).m_82541_().m_82490_(0.6));
        }
        return tableHead(state).m_82549_(tableLook(state).m_82490_(0.6));
    }

    // ────────────────────────────────────────────────────────────────────
    // 開発モード
    // ────────────────────────────────────────────────────────────────────

    public void devState(State s) {
        // Goes through enter, so the usual resets for the state apply.
        enter(s);
    }

    /**
     * 指定した点を見つめたまま固定する。
     */
    public void devLockAt(Vec3 eye) {
        // devHold stops watch from running its normal logic, and devLock keeps the lock engaged.
        devHold = true;
        devLock = true;
        locked = true;
        look = eye;
        double[] f = TowerNeck.toFile(eye, mob.m_20182_(), mob.m_146908_());
        lockYaw = TowerNeck.fileToPlane(shape, f)[2];
        if (state != State.WATCH) enter(State.WATCH);
        // Set again because enter(WATCH) clears locked.
        locked = true;
    }

    /**
     * 任意の点へ頭を出して覗く。
     */
    public boolean devPeek(PeekKind k, Vec3 eye, Vec3 lookAt) {
        // Fails without changing anything when the point is out of reach.
        TowerNeck.Pose p = solveTo(eye, k);
        if (p == null) return false;
        devHold = true;
        startPeek(k, p, headOf(p), lookAt);
        return true;
    }

    public void forceWatch() {
        enter(State.WATCH);
    }

    /**
     * Feeds the last-seen memory used by the opening search.
     */
    public void noteSeen(Vec3 at, long gameTime) {
        lastSeen = at;
        lastSeenAt = gameTime;
    }

    /**
     * Zeroes the plate's health and reports a killing hit, so a collapse follows only if this
     * makes two or more plates broken.
     */
    public void breakPlateForTests(int plate) {
        mob.plateHp[plate] = 0;
        onPlateHit(plate, true, mob.m_269291_().m_269264_());
    }

}
