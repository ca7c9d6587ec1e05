/*
 * Runs a Supplier on one shared, low-priority daemon worker thread and hands its result back to
 * the server thread at the start of a later tick. start submits the work, and the worker pushes a
 * completion closure onto the shared DONE queue. onServerTickPre drains that queue on the server
 * thread, so the running reset and onResult both happen there. A static generation counter, bumped
 * on server stop, makes closures captured before the stop drop their result. Each instance
 * registers itself in ALL, so all() can list every task with its timing figures.
 */
package com.veltera.overgrownvegetation.perf;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 重い計算を別スレッドへ逃がし、結果を次の tick の Pre で本スレへ戻す。
 *
 * <p>前の計算が終わる前に次を始めない。サーバーを止めた後に戻った結果は捨てる（generation）。
 * GameTest では {@link #asyncEvenInTests()} を立てない限り同期で実行する。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BackgroundTask<R> {

    /** バックグラウンドスレッドの名前 */
    static final String THREAD_NAME = "Overgrown Vegetation background";

    /**
     * With a single thread, scans from all instances run one after another in submission order and
     * never in parallel.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        var t = new Thread(r, THREAD_NAME);
        t.setDaemon(true); // JVM の終了を妨げない
        t.setPriority(Thread.NORM_PRIORITY - 1); // 本スレより低い優先度
        return t;
    });

    /**
     * The worker thread fills this queue and the server thread drains it. Each entry resets
     * running and, if its generation is still current, delivers a result.
     */
    private static final ConcurrentLinkedQueue<Runnable> DONE = new ConcurrentLinkedQueue<>();
    /** サーバーを止めるたびに進む。止まる前に投げた計算の結果を走らせない */
    private static volatile int generation;

    /**
     * Guarded by synchronizing on the list itself. Instances are added here and never removed.
     */
    private static final List<BackgroundTask<?>> ALL = new ArrayList<>();

    public final String label;
    /** GameTest でも別スレッドで計算するか */
    private boolean asyncInTests;

    /** 計算が別スレッドで走っている間は true。その間の start は無視する */
    private boolean running;
    /** 直近の計算にかかった時間（ns） */
    private volatile long lastNanos;
    /** 投げてから結果を受け取るまでの tick 数 */
    private volatile long lastWaitTicks;
    /**
     * Counts delivered results from both synchronous runs and accepted background runs. Failed
     * scans and discarded stale results are not counted.
     */
    private volatile int  runs;

    public BackgroundTask(String label) {
        this.label = label;
        synchronized (ALL) { ALL.add(this); }
    }

    /** GameTest でも別スレッドで計算させる */
    public BackgroundTask<R> asyncEvenInTests() {
        this.asyncInTests = true;
        return this;
    }

    /** 計算が走っているか */
    public boolean running() { return running; }

    /**
     * {@code scan} を別スレッドで計算し、結果を次の tick の Pre で本スレの {@code onResult} へ渡す。
     * 走っている間の呼び出しは無視する。
     * GameTest では {@link #asyncEvenInTests()} を立てない限り同期で実行する。
     */
    public void start(MinecraftServer server, Supplier<R> scan, Consumer<R> onResult) {
        // A start while a scan is pending drops the new scan and its callback entirely; they are
        // not queued for later.
        if (running) return;
        // On a GameTest server without asyncEvenInTests, the scan and the callback run inline
        // within this call, so running never becomes true and lastWaitTicks is not updated.
        if (server instanceof GameTestServer && !asyncInTests) {
            long t0 = System.nanoTime();
            R result = scan.get();
            lastNanos = System.nanoTime() - t0;
            runs++;
            onResult.accept(result);
            return;
        }

        // Only a DONE closure on the server thread clears this, so it stays true at least until
        // the next tick's drain.
        running = true;
        // Captured now and compared at delivery: if a stop moves generation from 3 to 4 in
        // between, the result is dropped.
        int gen = generation;
        // The server's tick counter at posting. Delivery subtracts it to give lastWaitTicks, so
        // posting at tick 100 and draining at tick 102 gives 2.
        int postedAt = server.m_129921_();
        WORKER.execute(() -> {
            long t0 = System.nanoTime();
            R result;
            try {
                result = scan.get();
            } catch (Throwable e) {
                OvergrownVegetation.LOGGER.error("別スレッドの計算に失敗: {}", label, e);
                // A failing scan still queues a closure that clears running, so the task can start
                // again. onResult is not called and runs is not incremented.
                DONE.add(() -> running = false);
                return;
            }
            // Measured on the worker, so it covers only the scan and not the wait for the next
            // tick.
            lastNanos = System.nanoTime() - t0;
            DONE.add(() -> {
                running = false;
                // running is cleared before this check, so a stale result still frees the task for
                // a new start.
                if (gen != generation) return; // サーバーを止めた後に戻った結果は捨てる
                runs++;
                lastWaitTicks = server.m_129921_() - postedAt;
                onResult.accept(result);
            });
        });
    }

    /** 別スレッドから戻った結果を本スレで走らせる */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerTickPre(ServerTickEvent.Pre ev) {
        // HIGH priority delivers results before normal-priority handlers of the same Pre event.
        // The loop runs until poll returns null, so closures the worker adds during the drain also
        // run in this tick.
        Runnable done;
        while ((done = DONE.poll()) != null) done.run();
    }

    /** 止まる前に投げた計算の結果を、次に始まったサーバーで走らせない */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent ev) {
        // Only incremented here, and never reset on a later start, so the value keeps rising
        // across stops.
        generation++;
    }

    /** 直近の計算にかかった時間（ns） */
    public long lastNanos() { return lastNanos; }

    /** 投げてから結果を受け取るまでの tick 数 */
    public long lastWaitTicks() { return lastWaitTicks; }

    public int runs()       { return runs; }

    public static List<BackgroundTask<?>> all() {
        // Returns an immutable snapshot, so callers can iterate it without holding the lock.
        synchronized (ALL) { return List.copyOf(ALL); }
    }
}
