package st.ata.mc.exim.calendar.sync;

/** An event of the local calendar. */
public interface ILocalEvent {

    /** @return the id that pairs it with a remote event (its UID). */
    public Object getId();
}
