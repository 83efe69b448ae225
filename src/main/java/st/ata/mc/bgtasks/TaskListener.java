package st.ata.mc.bgtasks;

import st.ata.mc.appl.ProtocolProgressListener;

/** hook for gui to treat each task;
 */
public interface TaskListener {
    /**
     * Called on the runner thread before each execute(); the returned listener gets done() even if
     * the task throws, so it must not be null.
     */
    ProtocolProgressListener runningTask(Task t);
} //class
