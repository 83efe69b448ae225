package st.ata.mc.exim.calendar.sync;

/**
 * Thrown when a calendar sync stops because its operation was cancelled; unchecked, so it passes
 * through the sessions' error handling unchanged.
 */
public class CancelledException extends RuntimeException {
}
