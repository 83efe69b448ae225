package st.ata.mc.exim.mail.smtp;

/**
 * The sending thread was asked to stop.
 */
public class CancelledException extends RuntimeException {
    /**
     * Unchecked, so it passes through the declared SMTPException and IOException and through every
     * catch of those.
     */
    public CancelledException() {
        super("Cancelled");
    }
}
