package st.ata.mc.exim.calendar.sync;

/** An event read from the remote calendar. */
public interface IRemoteEvent {

    /** @return the id that pairs it with a local event (its UID). */
    public Object getId();
}
