/*
 * Holds one low-priority daemon thread named OV-Scan for work kept off the render thread.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 走査をレンダースレッドの外へ出す。
 */
final class ScanThread {

    private ScanThread() {
    }

    /**
     * With a single thread, submitted tasks run one at a time in submission order; being a daemon
     * it does not keep the game process alive on exit.
     */
    static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "OV-Scan");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
}
