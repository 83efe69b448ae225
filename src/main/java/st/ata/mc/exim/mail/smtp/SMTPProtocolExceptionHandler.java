package st.ata.mc.exim.mail.smtp;

import st.ata.mc.appl.KillableCoordinator;

/**
 * Tells the user of a reply the server refused a command with, quoting it.
 */
public class SMTPProtocolExceptionHandler extends ExceptionHandler {

    public SMTPProtocolExceptionHandler(KillableCoordinator coordinator) {
        super(coordinator);
    }

    protected String describe(Throwable t) {
        SMTPProtocolException e = (SMTPProtocolException) t;
        String reply = e.getReplyCode() + " " + e.getReplyText();
        if (e.getCommand().equals("AUTH")) {
            return "Authentication failed: " + reply;
        }
        return "The server refused " + e.getCommand() + ": " + reply;
    }
}
