package st.ata.mc.bgtasks;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.ProtocolProgressListener;

/**
 * A unit of background work scheduled by TaskManagerImpl; urgency and intensity index the ELIGIBLE
 * and CONTINUE tables, so urgency must stay in 0..3 and intensity in 0..1.
 */
abstract public class Task implements CancelListener {
    public static final int URGENCY_NONE   =0;
    public static final int URGENCY_LOW    =1;
    public static final int URGENCY_MEDIUM =2;
    public static final int URGENCY_HIGH   =3;

    public static final int INTENSITY_LOW =0;
    public static final int INTENSITY_HIGH =1;

    public int urgency=0;
    public int intensity; // must be set by implementors

    /**
     * Only valid on the runner thread while this task executes: a null taskManager (task never
     * added) throws here unless cancel() was called first.
     */
    public boolean checkAbort() {
        if (mCancel) return true;
        return taskManager.checkAbort();
    }

    /** implemetation should examine local instance and update urgency only
     * as needed (and briefly).
     */
    abstract public void updateUrgency();

    /** will be executed from a non-thread sensitive thread
     */
    abstract public boolean execute(ProtocolProgressListener ppl);

    /** get something short suitable for lists or such
     */
    abstract public String getTaskDescription();

    /** manager this task was added to
     */
    public TaskManagerImpl taskManager = null;
    void setTaskManager(TaskManagerImpl timp) { taskManager = timp; }

    /** cancellation interface; once set, subsequent checkAbort() calls will
     * return true.
     */
    public void cancel() { mCancel=true; }
    public boolean cancelled() {return mCancel;}
    /**
     * Called by the runner just before execute(), so a cancel from an earlier run does not abort
     * the next one.
     */
    void clearCancel() { mCancel=false; }
    protected boolean mCancel;
} //class
