package st.ata.mc.calendar;

/**
 * When an alarm goes off: an offset (a Duration) from the event, or a fixed Time.
 */
public final class Trigger {

    /**
     * This holds a Duration or a Time, as Value.triggerValue passes.
     */
    private final Object mWhen;

    Trigger(Object when) {
        mWhen = when;
    }

    /** The offset from the event, or null for a trigger at a fixed time. */
    public Duration getDuration() {
        // This is also null for a Time trigger.
        return mWhen instanceof Duration ? (Duration) mWhen : null;
    }
}
