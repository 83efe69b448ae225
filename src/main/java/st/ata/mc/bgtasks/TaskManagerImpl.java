/*
 * Schedules background tasks on two low-priority daemon threads that share state guarded by the
 * monitor of the run-list array. Tasks are collected in a map until start(), which freezes them
 * into a run list sorted by rank and an update heap ordered by each task's next update time. The
 * updater thread wakes when the earliest task is due, lets it recompute urgency, and re-sorts the
 * run list and wakes the runner when its rank changed. The runner repeatedly picks the
 * highest-ranked task whose urgency and intensity allow starting under the current user status,
 * executes it, then drops its urgency to none and re-sorts. setStatus() changes that status and
 * flags a running task to abort when the CONTINUE matrix no longer allows it.
 */
package st.ata.mc.bgtasks;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.error.MailClientException;
import st.ata.util.Heap;
import st.ata.util.X;

/** manages and organizes a set of Tasks
 */
class TaskManagerImpl {
    private static final Logger LOGGER = Logger.getLogger
        (TaskManagerImpl.class.getName());

    /** Task(s) are eligible to run only when in certain states
     */
    public static final int STATUS_FOCUS_NOT_BUSY     =0x01;
    public static final int STATUS_FOCUS_BUSY         =0x02;
    public static final int STATUS_NOFOCUS_NOT_BUSY   =0x04;
    public static final int STATUS_NOFOCUS_BUSY       =0x08;

    /**
     * Accepted only before start(), while the collector map exists. The period must be at least
     * MINIMUM_UPDATE_PERIOD (1000 ms). Adding the same Task twice makes put() return the earlier
     * TaskEx, so the argument check sees a non-null value.
     */
    public synchronized void addTask(Task t, int period) {
        X.checkargs(TaskManagerImpl.MINIMUM_UPDATE_PERIOD<=period);
        if (mCollector!=null) {
            X.checkargs(null==mCollector.put(t,new TaskEx(t,period)));
            // Links the task back so Task.checkAbort() can consult this instance.
            t.setTaskManager(this);
        } else {
            // After start() the collector is null, so late tasks are dropped with only a warning.
            LOGGER.warning("ignoring addTask(), out of sequence");
        }
    }

    /**
     * One-shot: start() nulls the collector, so a second call takes this early return.
     */
    public synchronized void start(TaskListener tl) {
        if (mCollector==null) {
            LOGGER.warning("ignoring start(), out of sequence");
            return;
        }

        // The listener field is static, so it is shared by every instance of this class.
        mTaskListener=tl;

        // Both arrays hold the same TaskEx objects: this one is ordered by next update time, the
        // run list by rank.
        mUpdateHeap=
            (TaskEx[])mCollector.values().toArray(emptyTaskExArray);
        // A null collector marks the started state; addTask() and start() then do nothing, and
        // setStatus() takes its locked path.
        mCollector=null;
        {
            int num = mUpdateHeap.length;
            mRunList=new TaskEx[num];
            // With no tasks no threads are started, but the empty run list still serves as the
            // lock object for setStatus().
            if (num==0) return;

            // Arrays.sort orders ascending, so the highest-ranked task ends up last, where
            // pickTask() begins its scan.
            for(int i=0;i<num;i++) mRunList[i]=mUpdateHeap[i];
            // sort by rank
            Arrays.sort(mRunList,mTaskRankComparator);
        }

        {
            long start=System.currentTimeMillis();

            // With FIRST_TASK_DELAY at 10000 ms, no update is due sooner than ten seconds after
            // start().
            start += FIRST_TASK_DELAY;

            // Random index in [0, length); for example, length 4 and Math.random() 0.6 give 2.
            int luckyGuy=(int)(mUpdateHeap.length*Math.random());

            TaskEx tmp;
            // Swaps the chosen task into slot 0, so it is the one given the earliest due time
            // below.
            tmp=mUpdateHeap[luckyGuy]; mUpdateHeap[luckyGuy]=mUpdateHeap[0];
            mUpdateHeap[0]=tmp;

            tmp=mUpdateHeap[0];
            tmp.v=start; // guarantee first task runs soon
            for (int i=1;i<mUpdateHeap.length;i++) {
                tmp=mUpdateHeap[i];
                // Spreads the other first updates across one period; for example, period 60000 and
                // random 0.25 give start+15000.
                tmp.v=start+(int)(tmp.period*Math.random());
            }
            // Arranges the array as a heap on v; the updater reads index 0 as the earliest due
            // element.
            Heap.build(mUpdateHeap,mUpdateHeap.length);
        }

        mUpdater=new Thread(mUpdaterCode);
        mUpdater.setName("TaskManager Updater");
        // Daemon threads do not keep the JVM alive, and minimum priority keeps them behind
        // foreground work.
        mUpdater.setDaemon(true);
        mUpdater.setPriority(Thread.MIN_PRIORITY);

        mRunner =new Thread(mRunnerCode);
        mRunner.setName("TaskManager Runner");
        mRunner.setDaemon(true);
        mRunner.setPriority(Thread.MIN_PRIORITY);

        // Both threads start only after every shared array and field above is set.
        mUpdater.start(); mRunner.start();
    } //start

    /**
     * mError is set before the interrupts, so both loops stop on their next check. The runner uses
     * mShutdownTaskManager to tell a shutdown interrupt from any other.
     */
    public synchronized void abort() {
        mShutdownTaskManager=true;
        mError=new RuntimeException("TaskManager abort has been called");
        LOGGER.info("TaskManager abort has been called");
        if (mRunner!=null) mRunner.interrupt();
        if (mUpdater!=null) mUpdater.interrupt();
    }

    /** set user status to one of 4 states defined above,
     * other, bad, 'things' are likely to happen if the rules are broken.
     */
    public synchronized void setStatus(int status) {
        // Once any error is recorded, including the one set by abort(), every status change throws
        // UndeclaredThrowableException wrapping it.
        if (mError!=null) {
            LOGGER.log(Level.INFO,"TaskManager::: status change failed",mError);
            throw new UndeclaredThrowableException(mError);
        }
        // Before start() no thread exists, so the value is only stored.
        if (mCollector!=null) { // then start hasn't been called
            mStatus=status;
        } else {
            synchronized(mRunList) {
                mStatus=status;
                TaskEx t=mCurrentTask;
                // When the runner is idle, it is woken to pick again under the new status.
                if (t==null) {
                    mRunList.notify();
                    mUnNotifiedWait=false;
                } else if (!canContinue(t.t.urgency,t.t.intensity,mStatus)) {
                    t.shouldAbort=true;
                }
            }
        }
        // Logging happens after the run-list lock is released but still inside this method's
        // monitor.
        logStatus(status);
    } //setStatus

    /** logs the current status
     */
    private void logStatus(int status) {
        if (LOGGER.isLoggable(Level.INFO)) {
            String statusStr;
            switch (status) {
            case STATUS_FOCUS_NOT_BUSY:
                statusStr="Focus/NotBusy"; break;
            case STATUS_FOCUS_BUSY:
                statusStr="Focus/Busy"; break;
            case STATUS_NOFOCUS_NOT_BUSY:
                statusStr="NoFocus/NotBusy"; break;
            case STATUS_NOFOCUS_BUSY:
                statusStr="NoFocus/Busy"; break;
            // Values that are not exactly one of the four single bits are logged as Unknown.
            default:
                statusStr="Unknown"; break;
            }
            LOGGER.info("TaskManager::: status changed to "+statusStr);
        }
    } //logStatus

    /** for test/debug only
     */
    public Throwable checkError() {
        return mError;
    }

    /** set by user status and urgency,intensity
     * return true to suggest we back out of running this Task.
     */
    public boolean checkAbort() {
        // Callable only from the runner thread while a task executes, because mCurrentTask is
        // non-null only then.
        X.check(Thread.currentThread()==mRunner);
        Task t=mCurrentTask.t;
        boolean result=!canContinue(t.urgency,t.intensity,mStatus);

        return result;
    } //checkAbort

    /** must have lock while executing
     * return -1 if none
     */
    private int pickTask() {
        int i;
        // Scans from the highest rank down and stops at the first task that is not disabled and is
        // eligible. If none qualifies, the loop leaves i at -1.
        for (i=mRunList.length-1;0<=i;i--) {
            TaskEx te=mRunList[i];
            Task t=te.t;
            if (te.isDisabled() || !isEligible(t.urgency,t.intensity,mStatus))
                continue;
            break;
        }
        return i;
    } //pickTask

    /** return status determined eligibility of task
     */
    static boolean isEligible(int u, int i, int status) {
        // ELIGIBLE is indexed by urgency 0..3 and intensity 0..1, and each cell is a mask of
        // status bits. Urgency MEDIUM, intensity HIGH and FOCUS_BUSY give 0x05&0x02=0, so the task
        // is not eligible. Out-of-range values throw ArrayIndexOutOfBoundsException.
        boolean result= 0 != (ELIGIBLE[u][i]&status);
        return result;
    } //isEligible

    /** return whether the running task may go on under the given status
     */
    private static boolean canContinue(int u, int i, int status) {
        // CONTINUE is at least as permissive as ELIGIBLE. For example, a LOW/LOW task starts only
        // when the user is not busy but may go on under any status.
        boolean result= 0 != (CONTINUE[u][i]&status);
        return result;
    } //canContinue

    /** self validate, check invariants, for test/debug only
     */
    public void zCheck() {
        // Before start(), each map key must be the Task wrapped by its own value.
        if (mCollector!=null) {
            X.check(mRunList==null); X.check(mUpdateHeap==null);
            Iterator i=mCollector.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry e=(Map.Entry)i.next();
                X.check(e.getKey()==((TaskEx)e.getValue()).t);
            }
        } else {
            // After start(), both arrays hold the same tasks, so their lengths match.
            X.check(mRunList.length==mUpdateHeap.length);

            if (mRunList.length!=0) {
                TaskEx[] rl=mRunList;
                synchronized(rl) {
                    // check runList sorted
                    int s=mStatus; // get status synchronized

                    for (int i=0;i<rl.length-1;i++) {
                        // Disabled entries are skipped; only order and abort flags of live entries
                        // are checked here.
                        if (rl[i].isDisabled()) { continue; } 
                        // only testing sorted, not eligibility
                        int ii=i+1;
                        do { // test next
                            if (!rl[ii].isDisabled()) {
                                X.check(mTaskRankComparator.compare
                                        (rl[i],rl[i+1])<=0);
                                X.check(!rl[i].shouldAbort||rl[i]==mCurrentTask);
                                break; // continue with next i
                            }
                            ii++;
                        } while (ii<rl.length-1);
                    }
                    // A runner waiting without notification implies that no live task is eligible
                    // and none is running.
                    if (mUnNotifiedWait) {
                        for (int i=0;i<rl.length;i++) {
                            if (rl[i].isDisabled()) { continue; } 
                            X.check(!isEligible(rl[i].t.urgency,rl[i].t.intensity,s));
                        }
                        X.check(mCurrentTask==null);
                        return;
                    }
                    // A running task must either still be allowed to run or be flagged to abort.
                    if (mCurrentTask!=null) {
                        // check eligibility
                        Task t=mCurrentTask.t;
                        boolean e=isEligible(t.urgency,t.intensity,s);
                        boolean c=canContinue(t.urgency,t.intensity,s)||
                            mCurrentTask.shouldAbort;
                        // if not (e) task picked may have been not eligable,
                        // but it has been set to abort, since c is true
                        X.check(e||c);
                        // disabled items should be omitted...
                        for (int i=rl.length-1;rl[i]!=mCurrentTask;i--) {
                            if (rl[i].isDisabled()) { continue; }
                            e=isEligible(rl[i].t.urgency,rl[i].t.intensity,s);
                            X.check(!e||c);
                        }
                    }
                }
            } else {
                // check empty
                X.check(mUpdater==null); X.check(mRunner==null);
                X.check(mCurrentTask==null);
            }
        }
    } //zCheck

    /**
     * This array also serves as the monitor for run state shared by setStatus(), the updater and
     * the runner.
     */
    private TaskEx[] mRunList=null;
    private TaskEx[] mUpdateHeap=null;
    private TaskEx mCurrentTask=null;
    /**
     * True while the runner waits and nothing has notified it since.
     */
    private boolean mUnNotifiedWait=false;

    // tasks added before start(); null once started
    private HashMap mCollector=new HashMap();

    private Thread mUpdater=null;
    private Thread mRunner=null;
    /**
     * Under this initial status only urgency HIGH rows of ELIGIBLE contain NB, so only HIGH tasks
     * can start.
     */
    private int mStatus=STATUS_NOFOCUS_BUSY;

    /** error that stops the worker threads
     */
    volatile Throwable mError=null;

    /** set when abort() shuts this instance down
     */
    private volatile boolean mShutdownTaskManager=false;

    //-------------------------------------------------------------------------
    /** task with its update period and run state
     */
    private static class TaskEx
        extends Heap.Element
    {
        /**
         * The v field from Heap.Element holds the next update time in milliseconds.
         */
        public final Task t;
        public final int period;
        /**
         * Starts at construction time and then holds the start time of the last successful run;
         * the comparator uses it to break ties.
         */
        public long timeLastRun;

        /**
         * Set by setStatus() while the task runs, and cleared by the runner afterwards.
         */
        public boolean shouldAbort;

        private boolean mDisabled;
        private Throwable mDisabledByThrowable;

        public final boolean isDisabled() {return mDisabled;}
        /**
         * A disabled task is skipped by pickTask() from then on; nothing here re-enables it.
         */
        public final void disableBecause(Throwable t) {
            mDisabled=true;mDisabledByThrowable=t;
        }
        public final Throwable getThrowable() { return mDisabledByThrowable; }

        public TaskEx(Task t, int p) {
            timeLastRun=System.currentTimeMillis();
            shouldAbort=false; mDisabled=false; mDisabledByThrowable=null;
            this.t=t; period=p;
        }
    } //TaskEx

    /**
     * Lets toArray produce a TaskEx[] of the right length.
     */
    private static final TaskEx[] emptyTaskExArray=new TaskEx[]{};
    //-------------------------------------------------------------------------

    /** delay in milliseconds before the first task update after start()
     */
    static long FIRST_TASK_DELAY = 10000L;

    /** smallest allowed task update period in milliseconds
     */
    static long MINIMUM_UPDATE_PERIOD=1000L;

    /** compares tasks by their urgency level and Intensity rating
     */
    private static Comparator mTaskRankComparator =
    new Comparator () {
        // Sorts ascending by urgency. For equal urgency other than NONE, lower intensity sorts
        // first, then the more recently run task sorts first, so the least recently run one is
        // picked first. For example, timeLastRun 5000 against 3000 gives r=-2000, so the task last
        // run at 3000 is picked.
        public int compare(Object o1, Object o2) {
            TaskEx t1=(TaskEx)o1; TaskEx t2=(TaskEx)o2;
            int result = t1.t.urgency-t2.t.urgency;
            if (result==0 && t1.t.urgency!=Task.URGENCY_NONE) {
                result = t1.t.intensity-t2.t.intensity;
                if (result==0) {
                    long r = t2.timeLastRun-t1.timeLastRun;
                    // Reduces the long difference to a sign instead of casting, which could
                    // overflow int.
                    result = r==0 ? 0 : (r<0) ? -1 : +1 ;
                }
            }
            return result;
        }
    };

    private static TaskListener mTaskListener;

    Runnable mUpdaterCode=new Runnable() {
        public void run() {
            try {
              while (true) {
                // Each pass first checks for a recorded error, so abort() or a runner failure ends
                // this loop.
                if (mError!=null) return;// problemo, stop and report mError
                long now=System.currentTimeMillis();

                // get lowest element
                TaskEx t=mUpdateHeap[0];

                // Sleeps until the earliest task is due and then re-reads it; an interrupt raises
                // InterruptedException and ends the thread.
                if (now < t.v) {
                    Thread.currentThread().sleep(t.v-now);
                    continue;
                }

                // After this block, v advances by whole periods until it passes now; v=10000,
                // period 3000 and now 17000 give 19000. Re-heapifying then restores the earliest
                // due task at index 0.
                synchronized(mRunList) {
                    if (mCurrentTask!=t) { // dont re publish lower;
                        int ou=t.t.urgency; int oi=t.t.intensity;
                        t.t.updateUrgency();
                        // Re-sorting and waking the runner happen only when rank inputs actually
                        // changed.
                        if (ou!=t.t.urgency||oi!=t.t.intensity) {
                            Arrays.sort(mRunList,mTaskRankComparator);
                            mRunList.notify();
                            mUnNotifiedWait=false;
                        }
                    }
                }

                // update 'v' until it is future
                do { t.v=t.v+t.period; } 
                while (t.v<=now);

                // now update heap with increased value;
                Heap.heapify(mUpdateHeap,mUpdateHeap.length,0);
            }
            } catch (InterruptedException ie) {
                // An interrupt, normally from abort(), ends the updater without recording an
                // error.
                LOGGER.info("TaskUpdater: shuttingdown, ie="+ie);
                LOGGER.finest("TaskUpdater: shuttingdown on InterruptedException: "
                        +" "+X.getFullDescription(ie));
            } catch (MailClientException mce) {
                LOGGER.info("TaskUpdater: shuttingdown, mce="+mce);
                LOGGER.finest("TaskUpdater: shuttingdown on  "
                        +" "+X.getFullDescription(mce));
                // Only a missing error is filled in, so an earlier cause such as the abort()
                // message is kept.
                if (mError==null) mError=mce;
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "TaskUpdater: Uncaught throwable "+e, e);
                LOGGER.finest("TaskUpdater: shuttingdown on Throwable: "
                        +" "+X.getFullDescription(e));
                if (mError==null) mError=e;
            }
        }
    };

    /** the mother of all loops;
     */
    private Runnable mRunnerCode=new Runnable() {
        public void run() {
            try {
                while (mError==null) { // loop waiting for tasks, finding work, handing out
                    TaskEx r=null;
                    synchronized(mRunList) {
                        // Between tasks nothing may be current, because the bottom of the loop
                        // clears it.
                        X.check(mCurrentTask==null);
                        int i=pickTask();
                        if (0>i) {
                            // wait() releases the lock; setStatus() or the updater notify it, and
                            // the loop then picks again.
                            mUnNotifiedWait=true;
                            mRunList.wait(); // until tasks inserted, statechange
                            continue; // processing loop
                        }
                        // Published under the lock so setStatus() and the updater see which task
                        // is running.
                        mCurrentTask=mRunList[i];
                        r=mCurrentTask;
                    }

                    boolean ran=false;
                    long startTime=System.currentTimeMillis();
                    try {
                        LOGGER.info("TaskManager::: task executing: "
                                +r.t.getTaskDescription());

                        ProtocolProgressListener ppl;
                        // The GUI hook supplies the progress listener when set; otherwise a simple
                        // default is used.
                        if (mTaskListener!=null)
                            ppl= mTaskListener.runningTask(r.t);
                        else
                            ppl= new SimpleProtocolProgressListener();
                        try {
                            // Clears a cancel left from an earlier run so it does not abort this
                            // one.
                            r.t.clearCancel();
                            ran=r.t.execute(ppl);
                            if (r.t.cancelled()) ppl.cancelled();
                        } finally {
                            // done() runs even when execute throws.
                            ppl.done();
                        }

                        // exit loop and thread life if shutdown in process
                        if (Thread.interrupted()&&mShutdownTaskManager) {
                            LOGGER.finest(
                                    "TaskRunner: shuttingdown on Thread.interrupted()");
                            return;
                        }
                    } catch (Throwable e) {
                        // During shutdown every failure goes to the outer handlers, which end the
                        // thread.
                        if (mShutdownTaskManager) {
                            throw e;
                        }
                        if (!(e instanceof InterruptedException)) {
                            // Exceptions of these kinds disable only the failing task. Other
                            // throwables are rethrown and stop the runner with mError set.
                            if (e instanceof MailClientException ||
                                    e instanceof RuntimeException ||
                                    e instanceof IOException) {
                                LOGGER.finest("TaskRunner: task: "
                                        +r.t.getTaskDescription()
                                        +" disabled because had Exception="+e+X.getFullDescription(e));
                                r.disableBecause(e);
                                // prevents running again
                            } else {
                                throw e;
                            }
                        }
                        } finally {
                            // ran is false when execute returned false as well as when it threw.
                            LOGGER.info("TaskManager::: task execution "
                                    +(ran?"completed":"ABORTED")+": "
                                    +r.t.getTaskDescription()
                                    +", task processing time: "
                                    +(System.currentTimeMillis()-startTime)
                                    +" milliseconds");
                        }

                    synchronized(mRunList) {
                        X.check(r==mCurrentTask);
                        mCurrentTask.shouldAbort=false;
                        // Only a run that returned true records its time and drops urgency to
                        // NONE. ELIGIBLE row 0 is all zeros, so the task waits until updateUrgency
                        // raises it.
                        if (ran) {
                            // update run time 
                            mCurrentTask.timeLastRun=startTime;

                            // decay urgency to NONE, try others
                            mCurrentTask.t.urgency=Task.URGENCY_NONE;
                            Arrays.sort(mRunList,mTaskRankComparator);
                        }
                        // Clearing this lets the updater call updateUrgency on the task again.
                        mCurrentTask=null;
                    }
                } //while
            } catch (InterruptedException ie) {
                // Interrupts are logged only during shutdown, and either way the thread ends.
                if ( mShutdownTaskManager ) {
                    LOGGER.info("TaskRunner: shuttingdown, ie="+ie);
                    LOGGER.finest("TaskRunner: shuttingdown on InterruptedException: "
                            +" "+X.getFullDescription(ie));
                }
            } catch (MailClientException mce) {
                LOGGER.info("TaskRunner: shuttingdown, mce="+mce);
                LOGGER.finest("TaskRunner: shuttingdown on  "
                        +" "+X.getFullDescription(mce));
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "TaskRunner: Uncaught throwable "+e, e);
                LOGGER.finest("TaskRunner: shuttingdown on Throwable: "
                        +" "+X.getFullDescription(e));
                if (mError==null) mError=e;
            }
        } //run
    }; //runner

    /**
     * Every 100 ms updates all tasks, re-sorts and notifies without checking for changes; start()
     * does not launch it.
     */
    Runnable mTestUpdaterCode=new Runnable() {
        public void run() {
            try {
                while (true) {
                    if (mError!=null) return;
                    Thread.currentThread().sleep(100L);

                    synchronized(mRunList) {
                        for (int i=0;i<mRunList.length;i++) {
                            mRunList[i].t.updateUrgency();
                        }

                        Arrays.sort(mRunList,mTaskRankComparator);
                        mRunList.notify();
                        mUnNotifiedWait=false;
                    }
                }
            } catch (Throwable e) {
                if (mError==null) mError=e;
            }
        } //run
    }; //testUpdaterCode

    //-------------------------------------------------------------------------
    private static final int FB=STATUS_FOCUS_BUSY;
    /**
     * Short aliases for the matrices below, whose rows are urgency NONE to HIGH and whose columns
     * are intensity LOW and HIGH.
     */
    private static final int FNB=STATUS_FOCUS_NOT_BUSY;
    private static final int NB=STATUS_NOFOCUS_BUSY;
    private static final int NNB=STATUS_NOFOCUS_NOT_BUSY;

    // urgency/intensity matrix of statuses in which a task may be started
    private static final int[][] ELIGIBLE=new int[/*urgency*/][/*intensity*/]
    {{0,       0},
     {FNB|NNB,  FNB},
     {FNB|NNB,  FNB|NNB},
     {FB|FNB|NB|NNB,  FB|FNB|NB|NNB}
    };

    /** the canContinue Matix denotes when to abort Tasks
     */
    private static final int[][] CONTINUE=new int[/*urgency*/][/*intensity*/]
    {{0,       0},
     {FB|FNB|NB|NNB,  FNB},
     {FB|FNB|NB|NNB, FNB|NNB},
     {FB|FNB|NB|NNB, FB|FNB|NB|NNB}
    };

} //class
