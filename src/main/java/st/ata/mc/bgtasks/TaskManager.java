package st.ata.mc.bgtasks;

/** manages and organizes a set of Tasks
 */
public class TaskManager {

    /** Task(s) are eligible to run only when in certain states
     */
    public static final int STATUS_FOCUS_NOT_BUSY     =0x01;
    public static final int STATUS_FOCUS_BUSY         =0x02;
    public static final int STATUS_NOFOCUS_NOT_BUSY   =0x04;
    public static final int STATUS_NOFOCUS_BUSY       =0x08;

    // public 'static' methods, operate on one implementation object
    public static void addTask(Task t, int period) { mImpl.addTask(t,period); }
    public static void start(TaskListener tl) { mImpl.start(tl); }
    /**
     * The old instance is interrupted and replaced, so tasks must be added and start() called
     * again on the new one before anything runs.
     */
    public static void abort() {
        mImpl.abort();
        mImpl=new TaskManagerImpl();
    }

    public static void setStatus(int status) { mImpl.setStatus(status); }
    /**
     * Delegates to the current instance, whose checkAbort() asserts it runs on the runner thread.
     */
    public final boolean checkAbort() { return mImpl.checkAbort(); }

    /** for test/debug only
     */
    public static Throwable checkError() { return mImpl.checkError(); }

    //-------------------------------------------------------------------------
    /** static reference to shared implemtation
     */
    static TaskManagerImpl mImpl = new TaskManagerImpl();

} //class
