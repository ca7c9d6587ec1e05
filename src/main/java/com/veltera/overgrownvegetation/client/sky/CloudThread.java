/*
 * Provides the shared executor for background cloud work, such as self-shadow builds; its daemon
 * threads never keep the JVM alive.
 */
package com.veltera.overgrownvegetation.client.sky;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 云计算用的后台线程池：两条低优先级的守护线程。
 */
public final class CloudThread {

    public static final Executor EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "OV-Clouds");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private CloudThread() {
    }
}
