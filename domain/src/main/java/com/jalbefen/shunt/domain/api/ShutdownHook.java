/*
 * Coordinates graceful process shutdown: register installs a JVM shutdown thread that runs the
 * pre-hooks, sets the exiting flag and wakes sleepers, then takes the write lock, which waits
 * until every thread holding the read lock through lock() lets it go, and finally runs the main
 * hooks. Worker code brackets its work with lock and unlock and polls check or sleep. Once exiting
 * is set, new lock and check calls park the thread for good so no new work starts. Hooks live in
 * identity maps guarded by the read lock plus each map's monitor.
 */
package com.jalbefen.shunt.domain.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class ShutdownHook {
    private final static Logger log= LoggerFactory.getLogger(ShutdownHook.class);

    private static boolean exiting = false;
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private static ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    private static ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    private static IdentityHashMap<Runnable, Runnable> preHooks = new IdentityHashMap<>();
    private static IdentityHashMap<Runnable, Runnable> hooks = new IdentityHashMap<>();

    private static ShutdownHook instance = new ShutdownHook();

    /**
     * Per-thread flag that makes a second lock() on the same thread a logged no-op, so one
     * unlock() always frees the single hold.
     */
    private static ThreadLocal<Boolean> readLocked = new ThreadLocal<>();

    public static void register() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("caught signal, exiting");

            runThreads(preHooks.values());

            // Synchronizes on the lock object's monitor, the same one sleep waits on, so notifyAll
            // ends pending sleep calls early.
            synchronized (lock) {
                exiting = true;
                lock.notifyAll();
            }
            // Never released, so after this point addShutdownHook and remove block instead of
            // changing the maps while they run.
            writeLock.lock();
            runThreads(hooks.values());

            log.info("Program exited gracefully");
        }));
    }

    /**
     * check runs first so a thread that arrives during shutdown drops its read lock and parks
     * instead of waiting on a write lock the shutdown thread holds.
     */
    public static void lockExclusive() {
        check();
        writeLock.lock();
    }
    public static void unlockExclusive() {
        writeLock.unlock();
    }

    public static void lock() {
        // Interrupts are swallowed, so a thread parked here only ends when the JVM halts.
        if (exiting) {
            while (true) {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    // keep blocking until the process exits
                }
            }
        }
        // The exception is thrown and caught only so the log carries the caller's stack trace; no
        // lock is taken.
        if (BooleanUtils.isTrue(readLocked.get())) {
            try {
                throw new Exception();
            } catch (Exception e) {
                log.warn("Already acquired read lock", e);
            }
        } else {
            readLock.lock();
            readLocked.set(true);
        }
    }

    public static void unlock() {
        if (!BooleanUtils.isTrue(readLocked.get())) {
            try {
                throw new Exception();
            } catch (Exception e) {
                log.warn("Already freed read lock", e);
            }
            return;
        }
        readLocked.set(false);
        readLock.unlock();
    }

    public static void check() {
        if (!exiting)
            return;

        // Releasing the read lock before parking lets the shutdown thread's writeLock.lock()
        // proceed; a parked holder would block it forever.
        if (BooleanUtils.isTrue(readLocked.get())) {
            readLocked.set(false);
            readLock.unlock();
        }
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                // keep blocking until the process exits
            }
        }
    }

    public static void sleep(long millis) {
        // Returns at once for zero or negative durations; otherwise waits on the monitor, e.g.
        // sleep(60000) returns as soon as shutdown calls notifyAll.
        if (millis <= 0)
            return;

        synchronized (lock) {
            if (exiting)
                return;
            try {
                lock.wait(millis);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void addShutdownHook(Runnable hook) {
        ShutdownHook.addShutdownHook(hooks, hook);
    }
    public static boolean remove(Runnable hook) {
        return ShutdownHook.remove(hooks, hook);
    }

    public static void addPreShutdownHook(Runnable hook) {
        ShutdownHook.addShutdownHook(preHooks, hook);
    }
    public static boolean removePre(Runnable hook) {
        return remove(preHooks, hook);
    }

    public static void exit(int status) {
        // Runtime.exit blocks this thread while hooks run, and the hook thread waits for the write
        // lock, so a read lock kept here would stall shutdown.
        if (BooleanUtils.isTrue(readLocked.get())) {
            readLocked.set(false);
            readLock.unlock();
        }
        readLocked.remove();
        Runtime.getRuntime().exit(status);
    }

    public static boolean isExiting() {
        return exiting;
    }

    public static void addShutdownHook(IdentityHashMap<Runnable, Runnable> hooks, Runnable hook) {
        ShutdownHook.readLock.lock();
        try {
            synchronized (hooks) {
                // Identity keys mean two distinct but equal runnables both register; registering
                // the same instance twice throws.
                if (hooks.containsKey(hook))
                    throw new IllegalArgumentException("Hook previously registered");
                hooks.put(hook, hook);
            }
        } finally {
            ShutdownHook.readLock.unlock();
        }
    }
    public static boolean remove(IdentityHashMap<Runnable, Runnable> hooks, Runnable hook) {
        if (hook == null)
            throw new NullPointerException();

        ShutdownHook.readLock.lock();
        try {
            synchronized (hooks) {
                return hooks.remove(hook) != null;
            }
        } finally {
            ShutdownHook.readLock.unlock();
        }
    }

    private static void runThreads(Collection<Runnable> runnables) {
        if (runnables.isEmpty()) return;

        ThreadFactory springThreadFactory = new CustomizableThreadFactory("hook-thread-");
        List<Thread> threads = new ArrayList<>();
        // The factory records every created thread so liveness can be counted later; five threads
        // run hooks at once and further hooks queue.
        ExecutorService executor = new ThreadPoolExecutor(5, 5, 10000, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = springThreadFactory.newThread(runnable);
            threads.add(thread);
            return thread;
        });

        for (Runnable runnable : runnables) {
            executor.execute(runnable);
        }
        // Idle threads end once the queue is empty, so only threads still running a hook count below.
        executor.shutdown();
        try {
            // A fixed five-second wait rather than awaiting termination; hooks still running
            // afterwards are only counted and logged, not stopped.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }

        int count = CollectionUtils.countMatches(threads, item -> {
            Thread thread = (Thread) item;
            return thread.isAlive();
        });
        if(count > 0) {
            log.error("There are " + count + " threads still alive");
        }
    }

}
