/*
 * Checks how a ListenerOperation in an OperationPool reports to the pool's callback and how it
 * ends. A recording proxy stands in for the callback, and the first test checks the order of
 * calls, the status changes and removal from the pool. The second ends an operation through an
 * interrupted CancelableRunnable.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import st.ata.mc.appl.Callback;
import st.ata.mc.appl.CancelableRunnable;
import st.ata.mc.appl.Operation;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class ListenerOperationTest {

    @Test
    public void progressEventsReachTheCallbackUntilTheFirstEnd() throws Exception {
        final List calls = new ArrayList();
        final OperationPool pool = new OperationPool();
        // A fresh pool starts with the application's default callback.
        assertSame(ApplicationImpl.mDefaultCallback, pool.getCallback());
        // The array lets the handler, made before the operation exists, check each call's first
        // argument against it.
        final ListenerOperation[] op = new ListenerOperation[1];
        pool.setCallback((Callback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Callback.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    assertSame(op[0], args[0]);
                    // Records the method name and the remaining arguments, e.g.
                    // "reportMinorStep[[1]]"; interact echoes its request, so the caller gets the
                    // same AList back.
                    calls.add(m.getName() + Arrays.deepToString(Arrays.copyOfRange(args, 1, args.length)));
                    return m.getName().equals("interact") ? args[1] : null;
                }
            }));
        op[0] = new ListenerOperation(Operation.OT_DOWNLOAD, "Download", null, pool);
        pool.add(op[0]);
        assertEquals(Operation.STATUS_PENDING, op[0].getStatus());
        op[0].reportMajorStep("Fetching", 1, new String[] {"messages"}, new int[] {0}, new int[] {4});
        op[0].reportMinorStep(new int[] {1});
        assertEquals(Operation.STATUS_RUNNING, op[0].getStatus());
        // One minor step of the four given as the major step's total gives 25 percent.
        assertEquals(25, op[0].getPercentCompleted());
        // The problem reaches the callback as reportMinorError.
        op[0].reportMinorProblem("bad message", new int[] {2});
        AList request = new HashtableAList();
        assertSame(request, op[0].interact(request));
        op[0].reportDuplicateCount(3);
        op[0].reportSaveDocID("saved", "17");
        op[0].authenticationFailed("wrong password");
        op[0].done();
        // After done, this failure adds no call and leaves the status done, as only events up to
        // the first end reach the callback.
        op[0].failed("late");
        assertEquals(Arrays.asList(new String[] {
            "newOperation[]",
            "reportMajorStep[Fetching, [messages], [0], [4]]",
            "reportMinorStep[[1]]",
            "reportMinorError[bad message]",
            "interact[{}]",
            "reportDuplicateCount[3]",
            "reportSaveDocID[saved, 17]",
            "authenticationFailed[wrong password]"}), calls);
        assertEquals(Operation.STATUS_DONE, op[0].getStatus());
        // Ending also takes the operation out of its pool.
        assertFalse(pool.contains(op[0]));
    }

    /** A task interrupted with no cancel ends as cancelled, and a later cancel returns. */
    @Test(timeout = 10000)
    public void anInterruptionWithoutCancelEndsTheOperation() {
        OperationPool pool = new OperationPool();
        ListenerOperation op = new ListenerOperation(Operation.OT_MAINTENANCE, "Maintenance", null, pool);
        pool.add(op);
        // doAction is interrupted though nothing called cancel.
        CancelableRunnable run = new CancelableRunnable(op) {
            protected void doAction() throws InterruptedException {
                throw new InterruptedException();
            }
        };
        op.setCancelListener(run);
        run.run();
        assertFalse(pool.contains(op));
        // The timeout fails the test should this cancel not return.
        op.cancel();
    }
}
