/*
 * Drives one formal world event at a time through IDLE, WAITING and ACTIVE, plus a queue of omens
 * that play one at a time. The caller supplies the clock values and an Env sample on every tick.
 * step is the single entry point. It queues omens whose table phase was crossed, handles a rewound
 * clock, and ends or carries over an active event. It then advances the omen slot, draws a kind
 * when the due day arrives, and tries to start a waiting one. Random values come from u, seeded by
 * dayTime and mixed with a running draws counter, which save and load persist with every timing
 * field.
 */
package com.veltera.overgrownvegetation.worldevent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * WorldEventSchedule — 世界事件调度状态机。
 *
 * <p>时钟与世界状态都由调用方传入：时钟是每帧的一对 {@code (worldTime, dayTime)}，
 * 世界采样（相位、雨、雾）通过 {@link Env} 注入。
 *
 * <p>正式调度的生命周期：{@code IDLE → WAITING → ACTIVE → IDLE}，由调用方每帧 {@link #step}
 * 推进：
 * <ul>
 *   <li>{@link State#IDLE}：等下一次到期。</li>
 *   <li>{@link State#WAITING}：等窗口——需雾的事件等窗口内有足够的雾；
 *       固定时段事件等 TOD 进入窗口（雨中按 {@code skipInRain} 推迟）。</li>
 *   <li>{@link State#ACTIVE}：已开始，直至 {@link #end()}。</li>
 * </ul>
 * 任何时刻只有一个正式事件；{@link #forceStart} 可直接开始，{@link #stop} 可提前结束。
 *
 * <p><b>预警</b>：相位越过某种类的预警相位时，该种类排入预警队列；起播时点为每天的
 * {@code omenTod}。队头是唯一的播放槽，播完一个才排下一个。
 */
public final class WorldEventSchedule {

    /**
     * gapDays divides by this value, treating anything below 0.01 as 0.01, then rounds with a
     * floor of one day. Example: a drawn gap of 5 with frequency 2 gives 2.5, which rounds to 3.
     */
    public double frequency = 1.0; // 抽到的间隔天数除以此值

    /** 未设置的 tick / 日。 */
    public static final long NONE = Long.MIN_VALUE;
    /** 一个游戏日多少 tick。 */
    public static final int DAY = 24000;
    /**
     * 时钟跳变阈值（tick）。两帧之间推进超过此值视为跳变，而不是正常的逐帧推进。
     */
    public static final long JUMP = 200;

    /** 正式调度生命周期。 */
    public enum State { IDLE, WAITING, ACTIVE }

    /** 游戏世界采样，由外层实现。 */
    public interface Env {
        /** 当前相位。 */
        int phase();
        /** 当前是否在雨中。 */
        boolean raining();
        /** 给定世界时刻的雾值。 */
        double fog(long worldTime);
    }

    private State state = State.IDLE;
    /** 下一次到期日（游戏日）。 */
    private long nextDueDay = Long.MIN_VALUE;
    /** 当前正式事件种类。 */
    @Nullable private WorldEventKind kind;
    /** 当前事件的绝对开始/结束 tick。 */
    private long start = Long.MIN_VALUE;
    /**
     * start and end stay NONE while a fog-needing kind is WAITING; plan only fills them for
     * fixed-window kinds.
     */
    private long end = Long.MIN_VALUE;
    /** 等待时限：过了这一天仍未开始则放弃本次抽中。 */
    private long giveUpDay = Long.MIN_VALUE;
    /**
     * Capped by T.maxCarry; draw, forceStart and toIdle reset it to zero.
     */
    private int carry;         // 本轮已续期次数
    /**
     * Incremented inside every u call, so repeated samples with the same seed differ; it is saved
     * so the sequence continues after a load.
     */
    private long draws;        // 抽样计数
    /**
     * NONE until the first step. A frame whose worldTime is below it counts as a rewind; a forward
     * gap over JUMP counts as a jump.
     */
    private long lastT = Long.MIN_VALUE; // 上一帧 worldTime（检测续期与时钟回拨）
    /**
     * Forced events never move it; fogDays caps fog waiting at this day plus ceil(intervalMaxDays)
     * plus one.
     */
    private long anchorDay = Long.MIN_VALUE; // 间隔锚：最近一次重锚的游戏日
    /** 当前事件来自 {@link #forceStart}：不续期，到点直接结束。 */
    private boolean forced;
    /** 上次等待超时放弃的种类：下一次抽取时排除一次。 */
    @Nullable private WorldEventKind skip;
    // ---- 预警 ----
    /** 上一步的相位；-1 = 尚无。 */
    private int lastPhase = -1;
    /** 排队待播的预警，队头即播放槽。 */
    private final ArrayDeque<WorldEventKind> omenQueue = new ArrayDeque<>();
    /** 队头预警的起播 tick；未排期为 {@link #NONE}。 */
    private long omenStart = Long.MIN_VALUE;
    /** 预警结束 tick。 */
    private long omenEnd = Long.MIN_VALUE;
    /** 是否有预警正在播放。 */
    private boolean omenOn;
    /** 队头预警的续期次数。 */
    private int omenCarry;

    // ============================================================ 状态查询

    /** 当前调度状态。 */
    public State state() { return state; }
    /** 正式调度的种类（{@code IDLE} 时为 null）。 */
    @Nullable public WorldEventKind kind() { return kind; }
    /** 正在进行的种类（{@code ACTIVE} 或预警播放中）；否则 null。 */
    @Nullable public WorldEventKind active() {
        // A playing omen takes precedence over an ACTIVE formal event here and in activeStart and
        // activeEnd alike.
        if (omenOn) return omenQueue.peekFirst();
        return state == State.ACTIVE ? kind : null;
    }
    /** 正在进行事件的起始 tick（预警播放中 = 预警起点；无 = NONE）。 */
    public long activeStart() { return omenOn ? omenStart : (state == State.ACTIVE ? start : NONE); }
    /** 正在进行事件的结束 tick（无→NONE）。 */
    public long activeEnd() { return omenOn ? omenEnd : (state == State.ACTIVE ? end : NONE); }
    /** 是否有预警正在播放。 */
    public boolean omenActive() { return omenOn; }
    /** 当前预警队列快照（播放头在前）。 */
    public List<WorldEventKind> omens() { return List.copyOf(omenQueue); }
    /** 队头预警的起播 tick。 */
    public long omenStart() { return omenStart; }
    /** 正式事件起始 tick。 */
    public long start() { return start; }
    /** 正式事件结束 tick。 */
    public long end() { return end; }
    /** 下一次到期日。 */
    public long nextDueDay() { return nextDueDay; }
    /** 弃权日。 */
    public long giveUpDay() { return giveUpDay; }
    /** 当前轮已续期次数。 */
    public int carry() { return carry; }
    /** 正式事件是否由 {@link #forceStart} 开始。 */
    public boolean forced() { return forced; }
    /** 事件进度：[start,end] 归一化到 [0,1]，两端钳住；无事件→0。 */
    public double progress(long worldTime) {
        long s = activeStart(), e = activeEnd();
        // Example: start 1000, end 3000 and worldTime 2500 give 0.75; times before start give 0
        // and times after end give 1.
        if (s == NONE || e <= s) return 0.0;
        return Math.max(0.0, Math.min(1.0, (double) (worldTime - s) / (e - s)));
    }
    /** 世界时钟所在的游戏日。 */
    public static long day(long worldTime) { return Math.floorDiv(worldTime, DAY); }

    /**
     * 正式事件未进行且无预警播放时，清空调度与预警队列并返回 true；
     * 否则把预警队列裁到只剩播放槽，返回 false。
     */
    public boolean dormant(long worldTime, int phase) {
        // The full reset happens only when nothing is playing. lastPhase and lastT take the
        // current values, so the next step neither queues omens for phases crossed meanwhile nor
        // sees a rewind.
        if (state != State.ACTIVE && !omenOn) {
            if (state != State.IDLE) toIdle();
            omenQueue.clear(); omenEnd = NONE; omenStart = NONE; omenCarry = 0;
            nextDueDay = NONE; // 下一次 step 重新排期
            skip = null;
            lastPhase = phase;
            lastT = worldTime;
            return true;
        }
        while (omenQueue.size() > (omenOn ? 1 : 0)) omenQueue.pollLast();
        return false;
    }

    /**
     * 每世界 tick 最多调用一次。正在进行的种类或其区间发生变化时返回 true。
     */
    public boolean step(long worldTime, long dayTime, WorldEventTable T, Env env) {
        // Snapshot of the visible event, so the return value reports any change to kind, start or
        // end made during this step.
        WorldEventKind beforeKind = active();
        long beforeStart = activeStart(), beforeEnd = activeEnd();
        int phase = env.phase();
        // Omens are queued only on a rising phase; the first step has lastPhase -1 and queues
        // nothing. Example: going from phase 2 to 4 queues every kind whose omenPhase is 3 or 4.
        if (lastPhase >= 0 && phase > lastPhase) {
            for (WorldEventKind e : WorldEventKind.values()) {
                int at = T.omenPhase(e);
                if (at > lastPhase && at <= phase) omenQueue.addLast(e); // 越过预警相位即入队
            }
        }
        lastPhase = phase;
        if (nextDueDay == NONE) { // 首次排期：由现在起随机间隔
            anchorDay = day(worldTime);
            nextDueDay = day(worldTime) + gapDays(dayTime, T);
        }

        // The rewind runs first so the state handlers below see windows already re-planned against
        // the new time.
        if (lastT != NONE && worldTime < lastT) backward(worldTime, dayTime, T);
        // ACTIVE is handled before omen, so an event ending on this tick lets a due omen begin at
        // once. draw precedes waiting, so a freshly drawn kind can start in the same step.
        if (state == State.ACTIVE) active(worldTime, dayTime, T);
        omen(worldTime, T);
        if (state == State.IDLE && day(worldTime) >= nextDueDay) draw(worldTime, dayTime, T, env);
        if (state == State.WAITING) waiting(worldTime, dayTime, T, env);

        this.lastT = worldTime;
        return active() != beforeKind || activeStart() != beforeStart || activeEnd() != beforeEnd;
    }

    /** 预警节奏：队头预警按时点在单一播放槽里播放。 */
    private void omen(long worldTime, WorldEventTable T) {
        WorldEventKind k = omenQueue.peekFirst();
        if (k == null) return;
        // 尚未排期，或时钟回拨后起点远在一天之外：重新排期
        if (omenStart == NONE || (!omenOn && lastT != NONE && worldTime < lastT
                && omenStart - worldTime > DAY)) planOmen(worldTime, T, k);
        if (omenOn) {
            if (worldTime < omenStart) { // 回拨到起点之前：停止播放并重新排期
                omenOn = false;
                planOmen(worldTime, T, k);
            } else if (worldTime >= omenEnd) { // 本轮播完
                // seen is the share of the omen window the previous step had reached. Example:
                // window 1000–2000, lastT 1200 and worldTime 5000 give a jump with seen 0.2. That
                // omen replays if 0.2 is below carrySeen and omenCarry is below maxCarry.
                boolean jump = lastT != NONE && worldTime - lastT > JUMP;
                double seen = lastT == NONE ? 1.0 : Math.max(0, (double) (lastT - omenStart) / Math.max(1, omenEnd - omenStart));
                omenOn = false;
                if (jump && seen < T.carrySeen && omenCarry < T.maxCarry) { // 跳过了大半：续期再播
                    omenCarry++;
                    planOmen(worldTime, T, k);
                } else { // 播完，出队
                    omenQueue.pollFirst();
                    omenEnd = omenStart = NONE; omenCarry = 0;
                }
            }
            return;
        }
        // From here the head is scheduled but not playing.
        if (worldTime < omenStart) return;
        if (worldTime >= omenEnd) {
            if (T.maxCarry <= 0) { // 不允许续期：整段已错过则直接出队
                omenQueue.pollFirst(); omenEnd = omenStart = NONE; omenCarry = 0;
                return;
            }
        }
        // A missed window, or any window reached while a formal event is ACTIVE, moves to the next
        // omenTod at or after worldTime + 1.
        if (worldTime < omenEnd && state != State.ACTIVE) omenOn = true;
        else planOmen(worldTime + 1, T, k); // 正式事件进行中或已错过：排到下一个时点
    }

    /** 排期到不早于 worldTime 的下一个 omenTod。 */
    private void planOmen(long worldTime, WorldEventTable T, WorldEventKind k) {
        long day = day(worldTime);
        long t = day * DAY + T.omenTod;
        // Example: omenTod 13000 at worldTime 30000 gives 37000 on the same day; at worldTime
        // 40000 it gives 61000 on the next day.
        if (t < worldTime) t += DAY;
        omenStart = t;
        omenEnd = t + T.omenLength(k);
    }

    /**
     * IDLE 到期时按权重抽取一个种类；无可抽种类时推到次日。
     */
    private void draw(long worldTime, long dayTime, WorldEventTable T, Env env) {
        // A kind is eligible when its weight is positive, the current phase has reached its
        // minPhase, and it is not the kind skipped after the last give-up.
        List<WorldEventKind> alive = new ArrayList<>(); double sum = 0;
        for (WorldEventKind e : WorldEventKind.values()) {
            WorldEventTable.Spec s = T.spec(e);
            if (s.weight() > 0 && env.phase() >= s.minPhase() && e != skip) { alive.add(e); sum += s.weight(); }
        }
        skip = null; // 排除只生效一次
        if (alive.isEmpty()) { nextDueDay = day(worldTime) + 1; return; }
        // 需雾的种类若在时限内找不到合适的雾，就从池中剔除后重抽
        WorldEventKind pick = null;
        while (pick == null && !alive.isEmpty()) {
            // r is uniform in [0, sum), and weights are subtracted in order until r goes negative;
            // the last kind is the fallback. Example: weights 1 and 3 with r 2.4 leave 1.4, then
            // -1.6, so the second kind is picked.
            double r = u(dayTime) * sum;
            pick = alive.get(alive.size() - 1);
            for (WorldEventKind e : alive) { r -= T.spec(e).weight(); if (r < 0) { pick = e; break; } }
            WorldEventTable.Spec ps = T.spec(pick);
            // A rejected fog kind leaves the pool and its weight leaves sum, so the loop ends once
            // a kind passes or the pool is empty.
            if (ps.needFog() && !fogAhead(worldTime, T, env, fogDays(worldTime, T))) {
                alive.remove(pick); sum -= ps.weight(); pick = null;
            }
        }
        if (pick == null) { nextDueDay = day(worldTime) + 1; return; }
        kind = pick;
        carry = 0; forced = false;
        state = State.WAITING;
        // This must come after kind is set, because resetGiveUp reads the spec of kind.
        resetGiveUp(worldTime, T);
        plan(worldTime, dayTime, T); // 需雾的种类不排时段
    }

    /** 等待时限：需雾的种类用 fogDays，其余用 fixedWaitDays。 */
    private void resetGiveUp(long worldTime, WorldEventTable T) {
        WorldEventTable.Spec s = T.spec(kind);
        // Example: fixedWaitDays 1.5 rounds up to 2, so giveUpDay becomes today + 2.
        giveUpDay = day(worldTime) + (s.needFog() ? fogDays(worldTime, T) : (long) Math.ceil(T.fixedWaitDays));
    }

    /** 从当前时刻起抽事件区间：固定事件在随机窗口内取 TOD；需雾的事件不排时段。 */
    private void plan(long worldTime, long dayTime, WorldEventTable T) {
        WorldEventTable.Spec s = T.spec(kind);
        if (s.needFog()) {
            start = end = NONE;
            return;
        }
        // A window is chosen uniformly, then a time inside it. floorMod makes windows that cross
        // midnight work: [22000, 2000] has span 4000, and an offset of 3000 gives tod 1000. A tod
        // already passed today moves to tomorrow.
        int[] w = s.windows()[(int) Math.min(s.windows().length - 1, Math.floor(u(dayTime) * s.windows().length))];
        int span = Math.floorMod(w[1] - w[0], DAY);
        int tod = Math.floorMod(w[0] + (int) Math.floor(u(dayTime) * (span + 1)), DAY);
        long t = day(worldTime) * DAY + tod;
        if (t < worldTime) t += DAY;
        start = t;
        end = t + s.length();
    }

    /** 等待期：固定事件等入窗，需雾的事件等窗口内的雾；超过时限则放弃。 */
    private void waiting(long worldTime, long dayTime, WorldEventTable T, Env env) {
        if (day(worldTime) > giveUpDay) { skip = kind; toIdle(); nextDueDay = day(worldTime); return; } // 放弃本次，当天改抽其他种类
        WorldEventTable.Spec s = T.spec(kind);
        if (s.needFog()) {
            // A fog kind starts only when no omen plays, the time of day is inside one of its
            // windows, and fog now reaches shadowMinFog.
            if (!omenOn && inWindow(s, Math.floorMod(worldTime, DAY)) && env.fog(worldTime) >= T.shadowMinFog) {
                // Fog only needs to stay at or above half of shadowMinFog while its duration is
                // counted, up to the spec length.
                long l = fogLeft(worldTime, s.length(), T.shadowMinFog * 0.5, env);
                // 雾能持续足够久才开始，时长截到雾散为止
                if (l >= T.shadowMinTicks) { state = State.ACTIVE; start = worldTime; end = worldTime + l; }
            }
            return;
        }
        // A fixed kind can be WAITING with start NONE, for example after a load, so it is planned
        // before any comparison.
        if (start == NONE) plan(worldTime, dayTime, T);
        if (worldTime < start) return;
        if (worldTime >= end) { // 整个区间已错过
            // With carrying allowed, the event moves to a later window. Otherwise it finishes as
            // if it had run, which re-anchors the interval at its start day.
            if (T.maxCarry > 0) plan(worldTime, dayTime, T);
            else finish(worldTime, dayTime, T);
            return;
        }
        if (s.skipInRain() && env.raining()) { plan(worldTime + 1, dayTime, T); return; } // 下雨：推迟
        if (omenOn) { plan(worldTime + 1, dayTime, T); return; } // 预警播放中：推迟
        state = State.ACTIVE;
    }

    /**
     * Runs every step while ACTIVE but acts only once worldTime reaches end; forced events are
     * never carried.
     */
    private void active(long worldTime, long dayTime, WorldEventTable T) {
        if (worldTime < end) return;
        boolean jump = lastT != NONE && worldTime - lastT > JUMP;
        // Example: start 0, end 6000, lastT 1200 and worldTime 9000 give a jump with seen 0.2. A
        // natural event with carries left then returns to WAITING with a new window.
        double seen = lastT == NONE || end <= start ? 1.0 : Math.max(0, (double) (lastT - start) / (end - start));
        if (!forced && jump && seen < T.carrySeen && carry < T.maxCarry) {
            // 时钟跳过了大半事件：回到等待并重新排期
            carry++;
            state = State.WAITING;
            resetGiveUp(worldTime, T);
            plan(worldTime, dayTime, T);
            return;
        }
        finish(worldTime, dayTime, T);
    }

    private void finish(long worldTime, long dayTime, WorldEventTable T) {
        if (forced) nextDueDay = Math.max(nextDueDay, day(worldTime) + 1); // 强制事件不重锚，只把到期日推到明天以后
        else { anchorDay = day(start); nextDueDay = Math.max(day(start) + gapDays(dayTime, T), day(worldTime) + 1); }
        toIdle();
    }

    /**
     * Clears only the formal event; the omen queue, nextDueDay, anchorDay and skip are left for
     * callers to set.
     */
    private void toIdle() { state = State.IDLE; kind = null; end = start = giveUpDay = NONE; carry = 0; forced = false; }

    /** 时钟回拨：按状态把窗口重新挂到当前时刻；到期日过远则重新排期。 */
    private void backward(long worldTime, long dayTime, WorldEventTable T) {
        switch (state) {
            case ACTIVE -> {
                // An ACTIVE event is touched only when the clock went back before its start.
                if (worldTime < start) {
                    if (forced) { toIdle(); break; }
                    state = State.WAITING; resetGiveUp(worldTime, T); plan(worldTime, dayTime, T);
                }
            }
            case WAITING -> {
                // A WAITING event always gets a new give-up day and window measured from the
                // rewound time.
                resetGiveUp(worldTime, T); plan(worldTime, dayTime, T);
            }
            case IDLE -> {
                // A due day more than ceil(intervalMaxDays) past the rewound day is redrawn, and
                // the anchor moves to today.
                if (nextDueDay > day(worldTime) + (long) Math.ceil(T.intervalMaxDays)) {
                    nextDueDay = day(worldTime) + gapDays(dayTime, T);
                    anchorDay = day(worldTime);
                }
            }
        }
        // This also covers the case where the forced ACTIVE branch above has just dropped to IDLE.
        if (state == State.IDLE && nextDueDay > day(worldTime) + (long) Math.ceil(T.intervalMaxDays)) {
            nextDueDay = day(worldTime) + gapDays(dayTime, T); anchorDay = day(worldTime);
        }
    }

    /** TOD 落在任一窗口内即真。窗口可跨越零点。 */
    static boolean inWindow(WorldEventTable.Spec s, long tod) {
        for (int[] w : s.windows()) {
            // 跨零点：tod>=t0 || tod<=t1
            if (w[0] <= w[1] ? tod >= w[0] && tod <= w[1] : tod >= w[0] || tod <= w[1]) return true;
        }
        return false;
    }

    /** 需雾种类的等待天数：{@link WorldEventTable#fogWaitDays}，不超过间隔锚 + 最大间隔，至少 1 天。 */
    long fogDays(long worldTime, WorldEventTable T) {
        long d = (long) Math.ceil(T.fogWaitDays);
        // Example: fogWaitDays 3, anchorDay 10, intervalMaxDays 5 and today 15 give min(3, 1) = 1;
        // on day 17 the result is negative and the floor below lifts it to 1.
        if (anchorDay != NONE) d = Math.min(d, anchorDay + (long) Math.ceil(T.intervalMaxDays) + 1 - day(worldTime));
        return Math.max(1, d);
    }

    /** 以 100 tick 步长扫描未来 days 天，是否存在窗口内雾足够且能持续足够久的时刻。 */
    static boolean fogAhead(long worldTime, WorldEventTable T, Env env, long days) {
        // The HORIZON_SHADOW spec supplies the windows and length, whichever fog kind was drawn.
        WorldEventTable.Spec s = T.spec(WorldEventKind.HORIZON_SHADOW);
        long end = worldTime + days * DAY;
        // Example: days 2 means 480 samples spaced 100 ticks apart.
        for (long t = worldTime; t < end; t += 100) {
            if (!inWindow(s, Math.floorMod(t, DAY)) || env.fog(t) < T.shadowMinFog) continue;
            if (fogLeft(t, s.length(), T.shadowMinFog * 0.5, env) >= T.shadowMinTicks) return true;
        }
        return false;
    }

    /** 从 t0 起雾值保持在 floor 以上的时长（以 100 tick 为步长，最多 length）。 */
    static long fogLeft(long t0, int length, double floor, Env env) {
        // The result is a multiple of 100 or exactly length, and t0 itself is not sampled again.
        // Example: with length 350, a drop at t0 + 200 returns 200, and no drop returns 350.
        for (int dt = 100; dt < length; dt += 100) if (env.fog(t0 + dt) < floor) return dt;
        return length;
    }

    /**
     * 强制开始一个正式事件，并按给定进度设置其区间。
     */
    public void forceStart(WorldEventKind k, long effectiveWorldTime, double progress, WorldEventTable T) {
        forceStart(k, effectiveWorldTime, progress, T.spec(k).length());
    }

    public void forceStart(WorldEventKind k, long effectiveWorldTime, double progress, int length) {
        // A length under 1 is raised to 1, so end always comes after start.
        int len = Math.max(1, length);
        if (omenOn) { omenOn = false; omenEnd = omenStart = NONE; } // 停止正在播放的预警，该预警留在队头
        state = State.ACTIVE;
        kind = k;
        forced = true;
        carry = 0;
        giveUpDay = NONE;
        // Example: a time of 10000 with progress 0.25 and length 4000 gives start 9000 and end
        // 13000; progress is clamped to [0, 1].
        start = effectiveWorldTime - Math.round(Math.max(0, Math.min(1, progress)) * len);
        end = start + len;
        // The next step measures its jump and rewind checks from this time.
        lastT = effectiveWorldTime;
    }

    /** 停止正在播放的预警或当前正式事件，并重新排定到期日。 */
    public void stop(long worldTime, long dayTime, WorldEventTable T) {
        // A playing omen is stopped and leaves the queue; any formal event keeps running until a
        // further stop.
        if (omenOn) { omenOn = false; omenQueue.pollFirst(); omenEnd = omenStart = NONE; omenCarry = 0; return; }
        if (state == State.IDLE) return;
        boolean wasForced = forced;
        toIdle();
        // 强制事件只推迟常规队列；自然事件停止后重锚间隔。
        nextDueDay = wasForced ? Math.max(nextDueDay, day(worldTime) + 1) : (day(worldTime) + gapDays(dayTime, T));
        if (!wasForced) anchorDay = day(worldTime);
    }

    /**
     * 清回 IDLE，把到期日设为今天并立即 step 一次；返回抽中的正式事件种类（可能为 null）。
     */
    @Nullable
    public WorldEventKind drawNow(long worldTime, long dayTime, WorldEventTable T, Env env) {
        // Clears any formal event without re-anchoring. The due day of today makes the IDLE draw
        // in step fire now, and the result is null when nothing could be drawn; a fixed kind may
        // come back WAITING rather than ACTIVE.
        toIdle();
        nextDueDay = day(worldTime);
        step(worldTime, dayTime, T, env);
        return kind;
    }

    /**
     * 下一间隔天数：在 [ceil(intervalMinDays), floor(intervalMaxDays)] 内均匀取整数，再除以 frequency，至少 1 天。
     */
    private long gapDays(long seed, WorldEventTable table) {
        // Example: intervalMinDays 2.5 and intervalMaxDays 6.9 give the range 3..6, and u 0.6 adds
        // floor(2.4) = 2 for a gap of 5. An inverted range collapses to lo.
        double lo = Math.ceil(table.intervalMinDays), hi = Math.floor(table.intervalMaxDays);
        if (hi < lo) hi = lo;
        return Math.max(1, Math.round(Math.min(hi, lo + Math.floor(u(seed) * (hi - lo + 1))) / Math.max(0.01, frequency)));
    }
    // SplitMix64 混合：由种子和抽样计数得到 [0,1) 内的 double
    private double u(long seed) { long z = seed ^ ++draws * 0x9E3779B97F4A7C15L; z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L; z = (z ^ z >>> 27) * 0x94D049BB133111EBL; return ((z ^ z >>> 31) >>> 11) * 0x1.0p-53; }

    // ============================================================ 存档

    /** 把全部调度状态写入 NBT。 */
    public CompoundTag save(CompoundTag n) {
        // An absent kind or skip is written as an empty id, and the queue is written as
        // comma-joined ids from the head.
        n.m_128359_("state", state.name());
        n.m_128356_("nextDueDay", nextDueDay);
        n.m_128359_("kind", kind != null ? kind.id : "");
        n.m_128356_("start", start);
        n.m_128356_("end", end);
        n.m_128356_("giveUpDay", giveUpDay);
        n.m_128405_("carry", carry);
        n.m_128356_("draws", draws);
        n.m_128356_("lastT", lastT);
        n.m_128356_("anchorDay", anchorDay);
        n.m_128379_("forced", forced);
        n.m_128359_("skip", skip != null ? skip.id : "");
        n.m_128405_("lastPhase", lastPhase);
        n.m_128359_("omens", String.join(",", omenQueue.stream().map(k -> k.id).toList()));
        n.m_128356_("omenStart", omenStart);
        n.m_128356_("omenEnd", omenEnd);
        n.m_128379_("omenOn", omenOn);
        n.m_128405_("omenCarry", omenCarry);
        return n;
    }

    public static WorldEventSchedule load(CompoundTag n) {
        WorldEventSchedule s = new WorldEventSchedule();
        if (!n.m_128441_("nextDueDay")) return s; // 无存档：首次 step 时排期
        // An unrecognised state name falls back to IDLE.
        try { s.state = State.valueOf(n.m_128461_("state")); } catch (IllegalArgumentException bad) { s.state = State.IDLE; }
        s.nextDueDay = n.m_128454_("nextDueDay");
        s.kind = WorldEventKind.byId(n.m_128461_("kind"));
        s.start = n.m_128454_("start");
        s.end = n.m_128454_("end");
        s.giveUpDay = n.m_128454_("giveUpDay");
        s.carry = n.m_128451_("carry");
        s.draws = n.m_128454_("draws");
        s.lastT = n.m_128454_("lastT");
        // When the tag lacks anchorDay or lastPhase, they get NONE and -1, as in a fresh schedule.
        s.anchorDay = n.m_128441_("anchorDay") ? n.m_128454_("anchorDay") : NONE;
        s.forced = n.m_128471_("forced");
        s.skip = WorldEventKind.byId(n.m_128461_("skip"));
        s.lastPhase = n.m_128441_("lastPhase") ? n.m_128451_("lastPhase") : -1;
        for (String id : n.m_128461_("omens").split(",")) { // 未知 id 跳过
            WorldEventKind k = WorldEventKind.byId(id);
            if (k != null) s.omenQueue.addLast(k);
        }
        // Omen timing is restored only when at least one queued id was recognised; otherwise those
        // fields keep their NONE and false defaults.
        if (!s.omenQueue.isEmpty() && n.m_128441_("omenStart")) {
            s.omenStart = n.m_128454_("omenStart");
            s.omenEnd = n.m_128454_("omenEnd");
            s.omenOn = n.m_128471_("omenOn");
            s.omenCarry = n.m_128451_("omenCarry");
        }
        if (s.state != State.IDLE && s.kind == null) s.toIdle(); // 种类无法识别：回到 IDLE
        return s;
    }
}
