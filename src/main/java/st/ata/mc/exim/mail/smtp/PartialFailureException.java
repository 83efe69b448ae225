package st.ata.mc.exim.mail.smtp;

/**
 * Some messages of a session were sent and some were not.
 */
public class PartialFailureException extends SMTPException {
    /**
     * The message is fixed and names none of the messages that failed.
     */
    public PartialFailureException() {
        super("Some messages could not be sent.");
    }
}
