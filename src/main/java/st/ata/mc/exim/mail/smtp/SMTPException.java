package st.ata.mc.exim.mail.smtp;

/**
 * A message could not be sent; the session can go on with the next one.
 */
public class SMTPException extends Exception {
    public SMTPException(String message) {
        super(message);
    }
}
