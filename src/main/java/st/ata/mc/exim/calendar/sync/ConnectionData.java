package st.ata.mc.exim.calendar.sync;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** The location of a published or subscribed calendar (a file: or http(s): URL) and its credentials. */
public class ConnectionData {

    private final URL mUrl;
    private final String mUsername;
    private final String mPassword;

    public ConnectionData(String location, String username, String password) throws MalformedURLException {
        // Throws MalformedURLException for bad syntax or a scheme the JVM has no handler for.
        this(new URL(location), username, password);
    }

    /** A null user name or password is taken as "" (an anonymous calendar). */
    public ConnectionData(URL url, String username, String password) {
        mUrl = url;
        mUsername = username == null ? "" : username;
        mPassword = password == null ? "" : password;
    }

    /** @return the file's path for a file: URL, else the path and query ("/" when empty). */
    public String getPath() {
        if (mUrl.getProtocol().equals("file")) {
            // '+' is escaped first so URLDecoder keeps it as a plus instead of a space. For
            // example, /a+b%20c gives /a+b c.
            return URLDecoder.decode(mUrl.getPath().replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        return mUrl.getFile().length() == 0 ? "/" : mUrl.getFile();
    }

    public String getHost() {
        return mUrl.getHost();
    }

    /** @return the port, the scheme's default when the URL names none. */
    public int getPort() {
        return mUrl.getPort() < 0 ? mUrl.getDefaultPort() : mUrl.getPort();
    }

    public boolean isHttps() {
        return mUrl.getProtocol().equalsIgnoreCase("https");
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
