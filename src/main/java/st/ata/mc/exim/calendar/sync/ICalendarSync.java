package st.ata.mc.exim.calendar.sync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.appl.OpNotifier.FatalActionException;
import st.ata.util.KT;

/**
 * Syncs a local calendar with a remote one: a subscribe makes the local events match the remote
 * calendar, a publish replaces the remote calendar with the local events.
 */
public class ICalendarSync {

    private static final String TITLE = "Calendar Sync";

    /**
     * Subscribes and/or publishes; a cancel stops it with a CancelledException.
     */
    public void sync(IStorageSession session, ICalendarRepository repository, KillableCoordinator coordinator,
                     boolean subscribe, boolean publish) throws FatalActionException {
        // init is outside the try, so when it fails close is not called.
        session.init();
        try {
            // Subscribe runs first, so a publish in the same call sends the calendar as just
            // updated.
            if (subscribe) {
                subscribe(session, repository, coordinator);
            }
            if (publish) {
                publish(session, repository, coordinator);
            }
        } finally {
            // Runs even after a cancel or failure. An exception from close replaces the one
            // already thrown.
            session.close();
        }
    }

    /**
     * Reads the remote calendar when it changed since the last sync: each remote event updates the
     * local one of the same id or is inserted, and the local events it lacks are deleted.
     */
    private void subscribe(IStorageSession session, ICalendarRepository repository, KillableCoordinator coordinator)
            throws FatalActionException {
        // Passing the last sync date lets the session answer null when nothing changed since.
        session.setLastModified(repository.getLastModified());
        InputStream in = session.getDownloadStream();
        if (in == null) {
            coordinator.notifyMajorStep("The calendar has not changed.");
            return;
        }
        // Local events are keyed by id before the transaction starts. Those left after the remote
        // pass are deleted. Of two local events with the same id, only the last is kept.
        Map local = new HashMap();
        for (Iterator it = repository.unchangedEvents(); it.hasNext();) {
            ILocalEvent event = (ILocalEvent) it.next();
            local.put(event.getId(), event);
        }
        repository.beginTransaction();
        try {
            for (Iterator it = repository.parse(in); it.hasNext();) {
                // Checked before each remote event, so a cancel rolls back everything done so far.
                cancelIfRequired();
                IRemoteEvent remote = (IRemoteEvent) it.next();
                // Removing marks the peer as matched. A second remote event with the same id finds
                // none and is inserted.
                ILocalEvent peer = (ILocalEvent) local.remove(remote.getId());
                if (peer == null) {
                    repository.insert(remote);
                } else {
                    repository.update(peer, remote, false);
                }
            }
            for (Iterator it = local.values().iterator(); it.hasNext();) {
                repository.delete((ILocalEvent) it.next());
            }
            repository.commit();
            // The stream is closed only after the commit.
            in.close();
        } catch (IOException e) {
            // Nothing from a partly read calendar stays.
            repository.rollback();
            throw new FatalActionException(coordinator.notifyMajorProblem(OpNotifier.TYPE_FAILURE, TITLE,
                                                                          "Cannot read the calendar (" + e.getMessage() + ")", e));
        } catch (CancelledException e) {
            repository.rollback();
            // Rethrown as it is, so the caller of sync sees the cancel.
            throw e;
        }
        // Stored only after success, so a failed read is done in full next time.
        repository.setLastModified(session.getLastModified());
    }

    /** Writes the local calendar to the session; an empty one is not written. */
    private void publish(IStorageSession session, ICalendarRepository repository, KillableCoordinator coordinator)
            throws FatalActionException {
        // Built in memory so an empty calendar is caught before the remote one is replaced.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOException failure = null;
        try {
            repository.upload(out);
        } catch (IOException e) {
            failure = e;
        }
        // An empty output and a write error get the same note; the exception is attached only for
        // an error.
        if (failure != null || out.size() == 0) {
            throw new FatalActionException(coordinator.notifyMajorProblem(OpNotifier.TYPE_FAILURE, TITLE,
                                                                          "Nothing to publish: the calendar has no events, or they cannot be written.", failure));
        }
        // This is the last check before the remote calendar is replaced.
        cancelIfRequired();
        session.put(new ByteArrayInputStream(out.toByteArray()));
        // The local time of the put, not a date the server reports.
        repository.setLastModified(new Date());
    }

    private static void cancelIfRequired() {
        if (KT.killPending()) {
            // Unchecked, so it passes through the IOException catch to the rollback for cancels.
            throw new CancelledException();
        }
    }
}
