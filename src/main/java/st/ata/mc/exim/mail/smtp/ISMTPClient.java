package st.ata.mc.exim.mail.smtp;

import java.io.IOException;

import st.ata.mc.doc.CompoundDoc;

/**
 * One session with an SMTP server: start, send messages, stop. Each method throws
 * CancelledException when its thread is asked to stop.
 */
public interface ISMTPClient {
    /** Connects, greets the server and logs in when the server data asks for it. */
    public void start() throws SMTPException, IOException;

    /** Sends the message to its To, Cc and Bcc addresses; the Bcc header is not sent. */
    public void sendMail(CompoundDoc mail) throws SMTPException, IOException;

    /** Ends the session and closes the connection. */
    public void stop() throws SMTPException, IOException;

    /**
     * Listeners hear of each block of message data while sendMail writes it.
     */
    public void addDataUploadListener(DataUploadListener listener);
}
