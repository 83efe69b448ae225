package st.ata.mc.exim.mail.smtp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

import st.ata.io.Base64Encoder;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.exim.SecurableConnection;
import st.ata.util.KT;
import st.ata.util.Text;

/**
 * An SMTP client (RFC 5321): EHLO, or HELO when the server does not know it; AUTH PLAIN when the
 * server data requires a login; per message MAIL FROM the From address, RCPT TO each To, Cc and
 * Bcc address, and DATA with the message (Bcc header left out, lines ending in CRLF, a leading
 * dot doubled). A message the server refuses is dropped with RSET and the session goes on.
 */
public class SMTPClient implements ISMTPClient {

    private static final Text FROM = new Text("From");
    private static final Text[] RECIPIENTS = {new Text("To"), new Text("Cc"), new Text("Bcc")};

    private final ConnectionData mData;
    private final Vector mListeners = new Vector();
    private Socket mSocket;
    private InputStream mIn;
    private OutputStream mOut;
    /** The text of the last reply, its lines joined by spaces. */
    private String mReplyText;

    /** Connects only on start(). */
    public SMTPClient(ConnectionData data) {
        mData = data;
    }

    public void addDataUploadListener(DataUploadListener listener) {
        mListeners.add(listener);
    }

    public void start() throws SMTPException, IOException {
        checkCancel();
        // The read timeout is set before connecting, so the greeting read cannot wait forever when
        // the timeout is not 0.
        mSocket = mData.isSSL() ? SecurableConnection.createSocket() : new Socket();
        mSocket.setSoTimeout(mData.getTimeout());
        mSocket.connect(new InetSocketAddress(mData.getHost(), mData.getPort()), mData.getTimeout());
        mIn = new BufferedInputStream(mSocket.getInputStream());
        mOut = new BufferedOutputStream(mSocket.getOutputStream());
        // The server speaks first: its 220 greeting must be read before EHLO.
        command(null, 2);
        // With no domain name at hand, the client names itself by its local address in brackets.
        String self = "[" + mSocket.getLocalAddress().getHostAddress() + "]";
        try {
            // A server that refuses EHLO gets HELO. Any other failure, such as an IOException,
            // ends start.
            command("EHLO " + self, 2);
        } catch (SMTPProtocolException e) {
            command("HELO " + self, 2);
        }
        if (mData.isAuthRequired()) {
            // AUTH PLAIN: an empty authorisation identity, NUL, user, NUL, password, then Base64.
            byte[] login = ("\0" + mData.getUsername() + "\0" + mData.getPassword()).getBytes("UTF-8");
            command("AUTH PLAIN " + new String(Base64Encoder.encode(login, 0, login.length), "US-ASCII"), 2);
        }
    }

    public void sendMail(CompoundDoc mail) throws SMTPException, IOException {
        checkCancel();
        EmailAddress[] from = mail.getAddresses(FROM, false);
        Vector to = new Vector();
        for (int i = 0; i < RECIPIENTS.length; i++) {
            EmailAddress[] a = mail.getAddresses(RECIPIENTS[i], true);
            for (int j = 0; a != null && j < a.length; j++) {
                // The same address in two headers gets two RCPT TO commands.
                to.add(address(a[j]));
            }
        }
        // Checked before any command, so the session is untouched and can send the next message.
        if (from == null || from.length == 0 || to.isEmpty()) {
            throw new SMTPException("The message has no " + (to.isEmpty() ? "recipient" : "From address"));
        }
        try {
            // Only the first From address is the envelope sender.
            command("MAIL FROM:<" + address(from[0]) + ">", 2);
            for (Iterator i = to.iterator(); i.hasNext();) {
                command("RCPT TO:<" + i.next() + ">", 2);
            }
            // The server answers DATA with 354, so the first digit expected is 3.
            command("DATA", 3);
            InputStream in = mail.getRFC2822Stream(true);
            try {
                writeData(in);
            } catch (CancelledException e) {
                // A message cut off inside DATA cannot be ended, so the connection is closed.
                mSocket.close();
                throw e;
            } finally {
                in.close();
            }
            command(".", 2);
        } catch (SMTPProtocolException e) {
            // The refused transaction is cleared so the next message starts clean. If RSET is
            // refused too, that exception replaces e.
            command("RSET", 2);
            throw e;
        }
    }

    public void stop() throws SMTPException, IOException {
        try {
            // QUIT expects 221. The socket is closed even when the reply fails.
            command("QUIT", 2);
        } finally {
            mSocket.close();
        }
    }

    private static String address(EmailAddress a) {
        return a.getAsAList().getString("Address");
    }

    /**
     * Called at each public step and once per block written, so a stop takes effect between
     * blocks.
     */
    private static void checkCancel() {
        if (KT.killPending()) {
            throw new CancelledException();
        }
    }

    /**
     * Sends the command line (none for the greeting) and reads the reply; a reply whose first
     * digit is not expected is an SMTPProtocolException naming the command's verb.
     */
    private void command(String line, int expected) throws SMTPException, IOException {
        if (line != null) {
            mOut.write((line + "\r\n").getBytes("UTF-8"));
            mOut.flush();
        }
        int code = readReply();
        if (code / 100 != expected) {
            // For example, "MAIL FROM:<x>" gives "MAIL" and "AUTH PLAIN ..." gives "AUTH", the
            // verb SMTPProtocolExceptionHandler checks.
            String verb = line == null ? "CONNECT" : line.equals(".") ? "DATA" : line.split("[ :]")[0];
            throw new SMTPProtocolException(verb, code, mReplyText);
        }
    }

    /** Reads the lines of one reply ("250-..." up to "250 ...") and returns its code. */
    private int readReply() throws IOException {
        StringBuffer text = new StringBuffer();
        String line;
        do {
            StringBuffer sb = new StringBuffer();
            int b;
            // Each byte becomes one char, and trim later drops the CR.
            while ((b = mIn.read()) != '\n') {
                if (b < 0) {
                    throw new IOException("The mail server closed the connection");
                }
                sb.append((char) b);
            }
            line = sb.toString().trim();
            if (line.length() < 3) {
                throw new IOException("Bad reply from the mail server: " + line);
            }
            // For example, "250-SIZE" then "250 HELP" give the text "SIZE HELP" and the code 250.
            // Only the last line's code is parsed.
            text.append(text.length() > 0 ? " " : "").append(line.substring(Math.min(4, line.length())));
        } while (line.length() > 3 && line.charAt(3) == '-');
        mReplyText = text.toString();
        try {
            return Integer.parseInt(line.substring(0, 3));
        } catch (NumberFormatException e) {
            throw new IOException("Bad reply from the mail server: " + line);
        }
    }

    /**
     * Writes the message as DATA: every line ends in CRLF, a line starting with "." gets another,
     * and the last line is followed by the CRLF the closing "." needs. Tells the listeners of each
     * block written.
     */
    private void writeData(InputStream in) throws IOException {
        byte[] buf = new byte[8192];
        int last = '\n';
        int n;
        while ((n = in.read(buf)) > 0) {
            checkCancel();
            for (int i = 0; i < n; i++) {
                int b = buf[i];
                // A bare CR gets its LF. For example, "a\rb" is sent as "a\r\nb".
                if (last == '\r' && b != '\n') {
                    mOut.write('\n');
                    last = '\n';
                }
                // "a\nb" becomes "a\r\nb".
                if (b == '\n' && last != '\r') {
                    mOut.write('\r');
                }
                // The check uses last after normalising, so a dot after a bare CR is doubled as
                // well.
                if (b == '.' && last == '\n') {
                    mOut.write('.');
                }
                mOut.write(b);
                last = b;
            }
            DataUploadEvent e = new DataUploadEvent(this, n);
            for (Iterator i = mListeners.iterator(); i.hasNext();) {
                ((DataUploadListener) i.next()).uploadProgress(e);
            }
        }
        if (last != '\n') {
            // A message ending in CR only needs its LF.
            mOut.write(last == '\r' ? "\n".getBytes() : "\r\n".getBytes());
        }
    }
}
