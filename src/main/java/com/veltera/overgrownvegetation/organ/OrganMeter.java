/*
 * Keeps static counters for the per-tick organ work. record puts each tick's nanoseconds into a
 * ring of the last N samples, while blocks and notReady add up running totals. slow keeps the last
 * 20 slow-step labels, and summary turns it all into one line of millisecond figures. reset zeroes
 * next and filled rather than clearing the ring, so old samples stay in the array but are hidden
 * from summary.
 */
package com.veltera.overgrownvegetation.organ;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 器官の毎 tick 処理の計量器。
 *
 * 直近 N tick の処理時間を輪に貯め、平均と P95・P99・最大を要約する。
 */
public final class OrganMeter
{
    private OrganMeter()
    {
    }

    /**
     * At the standard 20 ticks per second, 6,000 samples cover the last five minutes.
     */
    static final int N = 6_000;
    private static final long[] RING = new long[N];
    private static int next;
    private static int filled;
    private static long blocks;

    static void record(long nanos)
    {
        // next wraps modulo N. After 6,001 records, next is 1 and filled stays at 6,000, and
        // RING[0] holds the newest sample, overwriting the oldest.
        RING[next] = nanos;
        next = (next + 1) % N;

        if (filled < N)
        {
            filled++;
        }
    }

    /**
     * 器官が置いた/枯らしたブロックの累計。
     */
    static void blocks(int n)
    {
        blocks += n;
    }

    /* 遅かった処理の記録(直近 20 件) */
    private static final ArrayDeque<String> SLOW = new ArrayDeque<>();

    static void slow(String kind)
    {
        // Drops the oldest label first, so the deque never holds more than 20.
        if (SLOW.size() >= 20)
        {
            SLOW.removeFirst();
        }

        SLOW.addLast(kind);
    }

    public static List<String> slowLines()
    {
        return List.copyOf(SLOW);
    }

    /* 現在のスレッドの CPU 時間を測るため */
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    static long cpuNanos()
    {
        // Returns 0 where thread CPU time is unsupported, so differences taken from two readings
        // come out as 0 there.
        return THREADS.isCurrentThreadCpuTimeSupported()
                ? THREADS.getCurrentThreadCpuTime() : 0L;
    }

    /** GC が費やした時間の累計(ms) */
    static long gcMillis()
    {
        long total = 0;

        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
        {
            // getCollectionTime may return -1 when a collector has no figure; clamping to 0 keeps
            // that from lowering the total.
            total += Math.max(0, gc.getCollectionTime());
        }

        return total;
    }

    /**
     * 生成中で飛ばした升を数える。
     */
    static void notReady()
    {
        notReady++;
    }

    private static long notReady;

    /** 計測と記録をリセットする */
    public static void reset()
    {
        filled = 0;
        next = 0;
        blocks = 0;
        notReady = 0;
        SLOW.clear();
    }

    public static String summary()
    {
        if (filled == 0)
        {
            return "器官の処理: まだ数えていない";
        }

        // Before the ring wraps, only the filled prefix is copied. After it wraps, all of it is
        // copied. Sorting the copy leaves RING's order intact for record.
        long[] sorted = filled < N ? Arrays.copyOf(RING, filled) : RING.clone();
        Arrays.sort(sorted);

        double sum = 0;
        for (long v : sorted)
        {
            sum += v;
        }

        double avg = sum / filled / 1_000_000.0;
        // With filled = 100, P95 reads sorted[95] and P99 reads sorted[99]; the min caps the index
        // at filled - 1.
        double p95 = sorted[(int) Math.min(filled - 1, Math.floor(filled * 0.95))] / 1_000_000.0;
        double p99 = sorted[(int) Math.min(filled - 1, Math.floor(filled * 0.99))] / 1_000_000.0;
        double max = sorted[filled - 1] / 1_000_000.0;

        return String.format(Locale.ROOT,
                "器官の処理 %d tick: 平均 %.3f ms・P95 %.3f・P99 %.3f・最大 %.3f・置いた/枯らしたブロック %d・生成中で飛ばした升 %d",
                filled, avg, p95, p99, max, blocks, notReady);
    }
}
