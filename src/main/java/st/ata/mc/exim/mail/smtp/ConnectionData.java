/*
 * Holds the fixed settings an SMTP client needs to reach and log in to a server. Every field is
 * set once by the constructor and is only read through the getters.
 */
package st.ata.mc.exim.mail.smtp;

/**
 * Where and how to reach an SMTP server.
 */
public class ConnectionData {
    private final String mHost;
    private final int mPort;
    private final String mUsername;
    private final String mPassword;
    /**
     * SMTPClient uses this both as the connect timeout and as the read timeout of the socket.
     */
    private final int mTimeout;
    /**
     * When true, SMTPClient sends AUTH PLAIN with the username and password right after EHLO or
     * HELO.
     */
    private final boolean mAuthRequired;
    /**
     * When true, the socket is secured from the start rather than upgraded later in the session.
     */
    private final boolean mSSL;

    /**
     * @param timeout socket timeout in milliseconds
     * @param useSSL SSL from the start of the connection
     */
    public ConnectionData(String host, int port, String username, String password, int timeout, boolean authRequired,
                          boolean useSSL) {
        mHost = host;
        mPort = port;
        mUsername = username;
        mPassword = password;
        mTimeout = timeout;
        mAuthRequired = authRequired;
        mSSL = useSSL;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public boolean isAuthRequired() {
        return mAuthRequired;
    }

    public boolean isSSL() {
        return mSSL;
    }
}
