/*
 * Runs submitted tasks on one shared pool of 8 threads, created when the class loads, and queues
 * further tasks until a thread becomes free.
 */
package com.xiaomi.billingclient.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolHelper {

    private static final int POOL_SIZE = 8;
    private static final ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE);

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
