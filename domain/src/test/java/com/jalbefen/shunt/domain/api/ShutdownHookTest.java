/*
 * Checks ShutdownHook's static locks and hook lists from outside. One thread may lock twice and
 * need only one unlock, and a stray unlock leaves later locking intact. The same hook cannot be
 * added twice, and a pre-hook is removed only through removePre. Each lock test ends by proving,
 * on a second thread, that the exclusive lock can still be taken.
 */
package com.jalbefen.shunt.domain.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ShutdownHookTest {

    /**
     * The probe must run on a thread other than the test's, so that a shared lock the test thread
     * still holds makes it wait.
     */
    private final ExecutorService other = Executors.newSingleThreadExecutor();

    @After
    public void stop() {
        other.shutdownNow();
    }

    /** Fails when another thread cannot take and free the exclusive lock within a second. */
    private void assertExclusiveLockFree() throws Exception {
        // get with a one-second limit turns a probe that waits into a TimeoutException, so the
        // test fails instead of hanging.
        other.submit(() -> {
            ShutdownHook.lockExclusive();
            ShutdownHook.unlockExclusive();
        }).get(1, TimeUnit.SECONDS);
    }

    @Test
    public void aSecondLockIsNotTakenTwice() throws Exception {
        ShutdownHook.lock();
        ShutdownHook.lock();
        ShutdownHook.unlock();

        assertExclusiveLockFree();
    }

    @Test
    public void anUnlockWithoutALockIsOnlyLogged() throws Exception {
        ShutdownHook.unlock();

        ShutdownHook.lock();
        ShutdownHook.unlock();
        assertExclusiveLockFree();
    }

    @Test(expected = IllegalArgumentException.class)
    public void theSameHookIsRegisteredOnce() {
        Runnable hook = () -> { };
        ShutdownHook.addShutdownHook(hook);
        try {
            ShutdownHook.addShutdownHook(hook);
        } finally {
            // Removed in finally because the hook lists are static and would otherwise keep this
            // hook for later tests.
            ShutdownHook.remove(hook);
        }
    }

    @Test
    public void hooksAreRemovedByIdentity() {
        Runnable hook = () -> { };
        ShutdownHook.addPreShutdownHook(hook);

        assertFalse(ShutdownHook.remove(hook));
        assertTrue(ShutdownHook.removePre(hook));
        assertFalse(ShutdownHook.removePre(hook));
    }

    @Test(expected = NullPointerException.class)
    public void removingNullIsRefused() {
        ShutdownHook.remove(null);
    }
}
