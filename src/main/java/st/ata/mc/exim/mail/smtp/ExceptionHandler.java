package st.ata.mc.exim.mail.smtp;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import st.ata.mc.appl.KillableCoordinator;

/**
 * Tells the user of a failure while sending mail.
 */
public class ExceptionHandler {
    protected final KillableCoordinator mCoordinator;

    public ExceptionHandler(KillableCoordinator coordinator) {
        mCoordinator = coordinator;
    }

    /** Reports a failure that ends the session; returns the note to abort the operation with. */
    public Object report(Throwable t) {
        // SSLException is an IOException and ConnectException a SocketException, so describe
        // checks the narrow types before falling back to toString.
        return mCoordinator.notifyMajorProblem(0, "smtp", describe(t), t);
    }

    /** Reports a failure of one message. */
    public void log(Throwable t) {
        mCoordinator.notifyMinorProblem(0, "smtp", describe(t), t);
    }

    /** The user's words for the failure. */
    protected String describe(Throwable t) {
        if (t instanceof UnknownHostException) {
            // The message of an UnknownHostException is usually the host name.
            return "Cannot resolve server " + t.getMessage();
        } else if (t instanceof ConnectException) {
            return "Unable to connect to the mail server";
        } else if (t instanceof SocketTimeoutException) {
            return "Network timeout error";
        } else if (t instanceof SSLException) {
            return "SSL error: " + t.getMessage();
        } else if (t instanceof SMTPException) {
            // For an SMTPProtocolException this reads "VERB: code text".
            return t.getMessage();
        }
        // toString keeps the class name, so unexpected failures can be told apart.
        return t.toString();
    }
}
