/*
 * Checks that cancelling a KillableCoordinatorImpl ends a peer thread that is blocked in
 * KT.killableWait, and that the progress listener is told it was cancelled. The peer waits in an
 * endless loop with a 60-second timeout per wait, so only the kill can end it. The thread dying
 * well within 10 seconds shows that the cancel broke into the wait.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.LinkedList;

import org.junit.Test;

import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.util.KT;

public class KillableCoordinatorImplTest {

    @Test
    public void cancelKillsPeerInsideKillableWait() throws Exception {
        final StringBuffer outcome = new StringBuffer();
        KillableCoordinatorImpl coordinator = new KillableCoordinatorImpl(new SimpleProtocolProgressListener() {
            public void cancelled() {
                outcome.append("cancelled");
            }
        });
        final Object queue = new LinkedList();
        // A one-element array, so the anonymous peer can set the flag the main thread reads.
        final boolean[] waiting = new boolean[1];
        KillableRunnable peer = new KillableRunnable(coordinator) {
            protected void doAction() throws KT.KillPendingException {
                synchronized (queue) {
                    waiting[0] = true;
                    queue.notifyAll();
                    while (true) {
                        KT.killableWait(queue, 60000);
                    }
                }
            }

            protected boolean cleanFinish() {
                return true;
            }
        };
        KT kt = new KT(peer, "waiter");
        coordinator.addPeer(kt, peer);
        long start = System.currentTimeMillis();
        // Holding the lock while starting the peer means its notifyAll cannot come before this
        // thread waits. The loop also covers an early wakeup, so cancel is called only once the
        // peer is inside its waiting block.
        synchronized (queue) {
            kt.start();
            while (!waiting[0]) {
                queue.wait();
            }
        }
        coordinator.cancel();
        kt.join(10000);
        assertFalse(kt.isAlive());
        assertEquals("cancelled", outcome.toString());
        assertEquals(true, System.currentTimeMillis() - start < 10000);
    }
}
