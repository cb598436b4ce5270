/*
 * Checks StateSynchronizer's holds on a state and its state changes. The first test shows
 * changeState waiting while another thread holds the state and completing once the hold is
 * released; the second shows a thread's own holds not blocking its own changes, and a change being
 * skipped when the current state is not among the expected states.
 */
package jp.ixvidor.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * StateSynchronizer's holds and state changes.
 */
public class StateSynchronizerTest {
    @Test
    public void changeWaitsForAnotherThreadsHold() throws Exception {
        final StateSynchronizer<String> sync = new StateSynchronizer<String>("RUNNING");
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        Thread holder = new Thread() {
            public void run() {
                // Holds the state while it is RUNNING, then signals the main thread.
                sync.tryLockState("RUNNING");
                held.countDown();

                try {
                    release.await();
                } catch (InterruptedException ex) {
                    // ends the hold
                }

                sync.unlockState();
            }
        };
        holder.start();
        held.await();

        Thread changer = new Thread() {
            public void run() {
                synchronized (sync) {
                    sync.changeState("STOPPING", "RUNNING");
                }
            }
        };
        changer.start();
        // After 200 ms the changer must still be waiting and the state still RUNNING.
        changer.join(200);
        assertTrue(changer.isAlive());
        assertEquals("RUNNING", sync.getState());

        // Lets the holder unlock, after which the changer can finish.
        release.countDown();
        changer.join(5000);
        assertEquals("STOPPING", sync.getState());
        // The state is now STOPPING, so a hold that asks for RUNNING fails.
        assertFalse(sync.tryLockState("RUNNING"));
    }

    @Test
    public void ownHoldDoesNotBlockAndExpectedStateIsChecked() {
        StateSynchronizer<String> sync = new StateSynchronizer<String>("INIT");
        assertTrue(sync.tryLockState("INIT"));
        // Matches if the current state is any of the listed ones; this thread now has two holds.
        assertTrue(sync.tryLockState("INIT", "RUNNING"));

        // Asks for RUNNING only if the state is STOPPING; it is INIT, so nothing changes.
        sync.changeState("RUNNING", "STOPPING");
        assertTrue(sync.isState("INIT"));
        // With no expected states the change applies, even though this thread holds the state.
        sync.changeState("STARTING");
        assertTrue(sync.isState("STARTING"));

        // One unlock for each of the two holds.
        sync.unlockState();
        sync.unlockState();
    }
}
