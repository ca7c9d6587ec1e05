/*
 * Keeps the client's copy of each creeping wall, built from server payloads, and turns it into
 * faces to draw. accept applies each payload to a View keyed by wall id. tick ages out stopped
 * walls and prunes far cells. Renderers call collectFaces on the views to get exposed faces with a
 * growth progress. A shared quiet window, raised by some payloads, tells sound handling to mute
 * ambient sounds. All state is static and is dropped whenever the client level object changes,
 * which accept and tick check before anything else.
 */
package com.veltera.overgrownvegetation.client.wall;

import com.veltera.overgrownvegetation.network.CreepingWallPayload;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongPredicate;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 匍匐墙的客户端爬行模型 + 调度入口。
 *
 * 不按方块记录面，而是每段爬行一个 View：
 *  - [filled]（集合）当前已被爬行覆盖的格子键；[front]（从键到开始 tick 的映射）
 *    每个爬行前缘格子的开始时间。
 *  - 每次渲染遍历每个 view 的 front：邻居不在 filled 中且为空气或非实心方块时，
 *    渲染该方向的一个面。没有任何暴露面的格子会被移出 front。
 */
public final class ClientCreepingWall {

    /** 一个应被渲染的单个暴露的爬行面。 */
    public record Face(long cell, Direction dir, float progress, float age) {}

    /** 一次爬行的客户端渲染状态。 */
    public static final class View {
        /**
         * Wall id from the payload, also used as the key in VIEWS.
         */
        final int id;
        /**
         * Every cell key the wall covers, used both to hide faces between two covered cells and
         * for hit tests.
         */
        final LongOpenHashSet filled = new LongOpenHashSet();
        /**
         * Cells still drawn, mapped to the game tick their growth started; an entry is dropped
         * once it is fully enclosed, or once it is solid while stopped.
         */
        final Long2LongOpenHashMap front  = new Long2LongOpenHashMap();
        /**
         * Growth speed, overwritten by every payload that reaches the view; its inverse is the
         * ticks a cell needs per unit of progress.
         */
        float blocksPerTick = 0.28f;
        boolean stopped;
        /**
         * Game tick when the stop payload arrived; only meaningful while stopped is true.
         */
        long stoppedAt;

        View(int id) { this.id = id; }

        public int id() { return id; }
        public boolean isStopped() { return stopped; }
        /** 停止后经过的时间；若仍在生长则为负值。 */
        public float sinceStop(float gameTime) {
            return stopped ? gameTime - stoppedAt : -1f;
        }

        public boolean isFilled(long cell) { return filled.contains(cell); }
        public int frontCount() { return front.size(); }

        /**
         * 遍历距离 maxDist2 以内的每个暴露的爬行面，交给 out。
         */
        public void collectFaces(ClientLevel level, double ex, double ey, double ez,
                                  double maxDist2, float gameTime,
                                  Consumer<Face> out) {
            double max2 = maxDist2 * maxDist2;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Ticks per unit of progress: at the default 0.28 this is about 3.57, and a zero or
            // negative speed falls back to 4.
            float grow = blocksPerTick > 0f ? (1f / blocksPerTick) : 4f;

            // An explicit iterator is used so entries can be removed from front while walking it.
            ObjectIterator<Long2LongMap.Entry> it = front.long2LongEntrySet().iterator();
            while (it.hasNext()) {
                Long2LongMap.Entry e = it.next();
                long cell = e.getLongKey();
                int x = BlockPos.m_121983_(cell), y = BlockPos.m_122008_(cell), z = BlockPos.m_122015_(cell);

                double ddx = (x + .5) - ex, ddy = (y + .5) - ey, ddz = (z + .5) - ez;
                // Cells out of range are skipped but kept in front, so they can be drawn again
                // when back in range.
                if (ddx * ddx + ddy * ddy + ddz * ddz > max2) continue;

                pos.m_122178_(x, y, z);
                // After stopping, a cell now occupied by a solid block is dropped from front for
                // good.
                if (stopped && level.m_8055_(pos).m_60804_(level, pos)) { it.remove(); continue; }

                // 按游戏时间计算的生长进度，不受渲染帧率影响。
                float age  = gameTime - e.getLongValue();
                // Example with grow 3.57: growing for 2 ticks gives 0.56, and for 4 ticks 1.12,
                // clamped to 0.85; a stopped cell freezes at its progress when the stop arrived,
                // at most 0.5, and a cell started after the stop stays at 0.
                float prog = stopped
                        ? Math.min(0.5f, Math.max(0f, (stoppedAt - e.getLongValue()) / grow))
                        : Math.min(0.85f, Math.max(0f, age / grow));

                boolean any = false;
                for (Direction d : Direction.values()) {
                    pos.m_122178_(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_());
                    if (filled.contains(pos.m_121878_())) continue;     // 邻居也是爬行物
                    BlockState ns = level.m_8055_(pos);
                    if (ns.m_60795_() || !ns.m_60804_(level, pos)) {     // 暴露的面
                        any = true;
                        out.accept(new Face(cell, d, prog, age));
                    }
                }
                if (!any) it.remove();      // 完全包裹 = 被遮挡
            }
        }
    }

    private static final Int2ObjectOpenHashMap<View> VIEWS = new Int2ObjectOpenHashMap<>();
    /**
     * Level the state belongs to, compared by identity to detect a world change.
     */
    private static ClientLevel lastLevel;
    /** 在达到该 tick 之前环境音被抑制。 */
    private static long quietUntil = Long.MIN_VALUE;

    /** 环境音当前是否应静音。 */
    public static boolean isQuiet() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level != null && level.m_46467_() < quietUntil;
    }

    /**
     * 沿视线以 0.1 格步进，返回第一个属于未停止爬行的格子；没有则返回 null。
     */
    @Nullable
    public static BlockPos raycast(Vec3 origin, Vec3 look, double maxDist) {
        if (VIEWS.isEmpty()) return null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Samples t = 0, 0.1, 0.2 and so on up to maxDist, flooring each point to a block and
        // testing it against every view.
        for (double t = 0; t <= maxDist; t += 0.1) {
            pos.m_122178_(Mth.m_14107_(origin.f_82479_ + look.f_82479_ * t),
                    Mth.m_14107_(origin.f_82480_ + look.f_82480_ * t),
                    Mth.m_14107_(origin.f_82481_ + look.f_82481_ * t));
            long key = pos.m_121878_();
            for (View v : VIEWS.values()) {
                // Stopped walls are ignored, so they can no longer be hit.
                if (!v.stopped && v.filled.contains(key)) return pos.m_7949_();
            }
        }
        return null;
    }

    private ClientCreepingWall() {}

    public static Iterable<View> views() { return VIEWS.values(); }
    public static boolean isEmpty() { return VIEWS.isEmpty(); }

    /** 世界切换时清除所有状态。 */
    private static void resetIfLevelChanged() {
        ClientLevel cur = Minecraft.m_91087_().f_91073_;
        if (cur != lastLevel) {
            VIEWS.clear();
            quietUntil = Long.MIN_VALUE;
            lastLevel = cur;
        }
    }

    /**
     * Applies one payload by its kind: 4 only extends the quiet window, 0 extends it by 100 ticks
     * and then adds cells, 3 removes the wall, 2 freezes it, and any other kind adds cells.
     */
    public static void accept(CreepingWallPayload p) {
        resetIfLevelChanged();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        long now = level.m_46467_();

        if (p.kind() == 4) {       // 静音：时长取 cells[0]，默认 100 tick
            // Example: at tick 1000 with cells[0] = 60 the window runs to 1060, and Math.max keeps
            // a longer window already set.
            long until = now + (p.cells().length > 0 ? p.cells()[0] : 100);
            quietUntil = Math.max(quietUntil, until);
            return;
        }

        if (p.kind() == 0)
            quietUntil = Math.max(quietUntil, now + 100);

        // Removal happens before computeIfAbsent, so removing an unknown id does not create an
        // empty view.
        if (p.kind() == 3) { VIEWS.remove(p.wallId()); return; }

        View v = VIEWS.computeIfAbsent(p.wallId(), View::new);
        v.blocksPerTick = p.blocksPerTick();

        if (p.kind() == 2) {          // 停止
            v.stopped = true; v.stoppedAt = now; return;
        }

        // 新增格子；kind 1 的格子开始时间提前 40 tick。
        BlockPos b = p.base();
        boolean reveal = p.kind() == 1;
        for (int c : p.cells()) {
            long k = BlockPos.m_121882_(b.m_123341_() + CreepingWallPayload.dx(c),
                                        b.m_123342_() + CreepingWallPayload.dy(c),
                                        b.m_123343_() + CreepingWallPayload.dz(c));
            // A cell already present keeps its start tick, so repeated payloads do not restart its
            // growth; at the default speed the 40-tick backdate puts revealed cells well past the
            // 0.85 cap at once.
            if (v.filled.add(k)) v.front.put(k, reveal ? now - 40 : now);
        }
    }

    /** 每 tick 调用：清理停止过久的爬行和远处的覆盖格子。 */
    public static void tick() {
        resetIfLevelChanged();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || VIEWS.isEmpty()) return;
        long now = level.m_46467_();
        // Walls stopped more than 6000 ticks ago are discarded whole.
        VIEWS.values().removeIf(v -> v.stopped && (now - v.stoppedAt) > 6000);
        // 每 100 tick 丢弃离玩家很远的覆盖格子。
        if (now % 100 == 0) {
            LocalPlayer pl = Minecraft.m_91087_().f_91074_;
            if (pl != null) {
                BlockPos pp = pl.m_20183_();
                for (View v : VIEWS.values())
                    v.filled.removeIf((LongPredicate) k -> BlockPos.m_122022_(k).m_123333_(pp) > 400);
            }
        }
    }

}
