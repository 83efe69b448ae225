package st.ata.stubs;

import java.util.Arrays;
import java.util.Vector;

import st.ata.mc.appl.Operation;

/**
 * Stands in for the native front end that the Windows library "applcb" hands the Callback
 * events of st.ata.mc.appl.CallbackPeer to. The stand-in library built from stubs/applcb.c
 * passes each call on a CallbackPeer made with this front end's pointer to event, which prints
 * it and records it; an interact request is given back unchanged.
 */
public class FrontEndStandIn {

    private static final Vector sFrontEnds = new Vector();

    /** The events given, each as its name and arguments, operations by their names. */
    public final Vector mEvents = new Vector();
    private final long mPointer;

    public FrontEndStandIn() {
        synchronized (sFrontEnds) {
            mPointer = sFrontEnds.size();
            sFrontEnds.add(this);
        }
    }

    /** The pointer to make a CallbackPeer with. */
    public long pointer() {
        return mPointer;
    }

    /** Prints and records the event of the front end at pointer; returns its last argument. */
    static Object event(long pointer, String name, Object[] args) {
        Object[] shown = (Object[]) args.clone();
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] instanceof Operation) {
                shown[i] = ((Operation) shown[i]).getName();
            }
        }
        String event = name + " " + Arrays.deepToString(shown);
        System.out.println(event);
        ((FrontEndStandIn) sFrontEnds.get((int) pointer)).mEvents.add(event);
        return args[args.length - 1];
    }
}
