/*
 * Talks to a calendar resource over HTTP: downloads send a GET, following up to five redirects,
 * and uploads send a PUT to the configured path. Each request gets a fresh HttpClient plus host
 * configuration and credentials built from the connection data, and credentials go out only when
 * the target counts as the configured server. The last-modified date taken from a successful
 * download is kept and sent back as If-Modified-Since on the next GET, so an unchanged resource
 * yields a null stream. Failures are reported to the notifier and turned into
 * FatalActionException, except cancellation, which passes through unchanged.
 */
package st.ata.mc.exim.calendar.sync.dav;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.appl.OpNotifier.FatalActionException;
import st.ata.mc.exim.calendar.sync.CancelledException;
import st.ata.mc.exim.calendar.sync.ConnectionData;
import st.ata.mc.exim.calendar.sync.IStorageSession;
import st.ata.util.KT;

public class WebdavSession implements IStorageSession
{
    /**
     * Counts all GET requests in one download, the first included; if all five replies redirect,
     * the loop ends and the download fails with a note-less FatalActionException.
     */
    private static final int NO_OF_REDIRECTS = 5;

    private static final Logger LOGGER = Logger.getLogger(WebdavSession.class.getName());
    private ConnectionData mData;
    private OpNotifier mNotifier;
    private Date mLastModified;
    /**
     * Holds the constructing thread only when it is a KT, otherwise null; cancelIfRequired checks
     * for a kill only when this is set.
     */
    private final Thread mThread;

    public WebdavSession (ConnectionData data, OpNotifier notifier)
    {
        mData = data;
        mNotifier = notifier;

        // Cancellation support therefore depends on the thread that builds the session, not on the
        // one that later calls getDownloadStream.
        Thread t = Thread.currentThread();
        if (t instanceof KT)
        {
            mThread = t;
        }
        else
        {
            mThread = null;
        }
    }

    public void init() throws FatalActionException
    {
    }

    public InputStream getDownloadStream() throws FatalActionException
    {
        try
        {
            // newConData is replaced by each redirect target while mData stays fixed, so
            // credentials and isSameServer always compare against the original connection.
            ConnectionData newConData = mData;
            GetMethod method = null;

            int statusCode;
            // follow redirects up to NO_OF_REDIRECTS times
            for (int i=0; i<NO_OF_REDIRECTS; i++)
            {
                mNotifier.notifyMajorStep("Connecting to " + newConData.getPath());

                // Checking before every request lets a pending kill stop a redirect chain between
                // hops.
                cancelIfRequired();
                method = getConfiguredGetMethod(newConData.getPath());

                statusCode = executeMethod(method, newConData);
                Header locationHeader = method.getResponseHeader("location");

                if (statusCode >= 200 && statusCode < 300)
                {
                    mNotifier.notifyMajorStep("Downloading calendar data...");
                    // Stored before returning so the next download sends it as If-Modified-Since.
                    setLastModifiedDate(method);
                    return method.getResponseBodyAsStream();
                }
                else if (statusCode == HttpStatus.SC_NOT_MODIFIED)
                {
                    // A 304 answers the If-Modified-Since header; null tells the caller nothing
                    // changed, and mLastModified is left as it was.
                    return null;
                }
                else if (locationHeader != null)
                {
                    URL baseUrl = new URL(newConData.isHttps() ? "https" : "http", newConData.getHost(),
                                          newConData.getPort(), newConData.getPath());
                    // Username and password always come from the original data, but getHttpState
                    // only sends them if the new target passes isSameServer.
                    newConData = new ConnectionData(new URL(baseUrl, locationHeader.getValue()), mData.getUsername(), mData.getPassword());
                }
                else
                {
                    // Any other status without a Location header becomes an HttpException, caught
                    // below and reported.
                    throwHttpException(method);
                }
            }
        }
        catch (CancelledException e)
        {
            // Caught ahead of Throwable so a cancellation is rethrown as is instead of being
            // reported as an error.
            throw e;
        }
        catch (HttpException e)
        {
            reportError("A session error occurred : " +  e.getMessage(), e);
        }
        catch (BindException e)
        {
            // Subclasses of SocketException and IOException are caught before their parents so
            // each gets its own message; Java rejects the opposite order.
            reportError("A Connection/ Network error occurred: Unable to bind to the port.", e);
        }
        catch (ConnectException e)
        {
            reportError("Could not connect to the server. Probably the server refused connection.", e);
        }
        catch (NoRouteToHostException e)
        {
            reportError("Cannot reach the server. Probably the network is down.", e);
        }
        catch (PortUnreachableException e)
        {
            reportError("A Connection/ Network error occurred: Cannot reach the port.", e);
        }
        catch (UnknownServiceException e)
        {
            reportError("A Connection/ Network error occurred: Probably it is a read-only resource or wrong MIME type supported.", e);
        }
        catch (UnknownHostException e)
        {
            reportError("Specified server does not exist on the network.", e);
        }
        catch (MalformedURLException e)
        {
            reportError("A Connection/ Network error occurred: Specified URL string is malformed.", e);
        }
        catch (ProtocolException e)
        {
            reportError("A Connection/ Network error occurred: " +
                        "Probably due to a protocol (TCP) error.", e);
        }
        catch (SocketTimeoutException e)
        {
            reportError("Connection timed out.", e);
        }
        catch (SocketException e)
        {
            reportError("Network connection error occurred: " + e.getMessage(), e);
        }
        catch (IOException e)
        {
            reportError("Network error occurred: " +  e.getMessage(), e);
        }
        catch (Throwable e)
        {
            reportError(e.getMessage(), e);
        }
        // Every catch above ends in reportError, which always throws, so this line is reached only
        // after the redirect loop runs out.
        throw new FatalActionException(null);
    }

    private GetMethod getConfiguredGetMethod(String path)
    {
        LOGGER.finer("Last Modified " +  mLastModified);
        // With no stored date, as on a first download, the GET is sent unconditionally.
        String modificationDate = mLastModified == null?null:getHTTPDateFormat(mLastModified);
        LOGGER.finer("Last Modified " + mLastModified + " : " + modificationDate);
        GetMethod method = new GetMethod(path);
        if (modificationDate != null)
        {
            LOGGER.finer("If-Modified-Since :" + " " + modificationDate);
            method.setRequestHeader("If-Modified-Since", modificationDate);
        }

        return method;
    }

    public void put(InputStream in) throws FatalActionException
    {
        try
        {
            // Unlike downloads, the PUT always targets the configured path and does not follow
            // redirects.
            PutMethod method = new PutMethod(mData.getPath());
            method.setRequestBody(in);
            int statusCode = executeMethod(method, mData);

            // Any non-2xx status fails the upload, including 3xx redirects and 304.
            if (statusCode < 200 || statusCode >= 300)
            {
                throwHttpException(method);
            }
        }
        catch (CancelledException e)
        {
            throw e;
        }
        catch (HttpException e)
        {
            reportError("A session error occurred : " +  e.getMessage(), e);
        }
        catch (BindException e)
        {
            reportError("A Connection/ Network error occurred: Unable to bind to the port.", e);
        }
        catch (ConnectException e)
        {
            reportError("Could not connect to the server. Probably the server refused connection.", e);
        }
        catch (NoRouteToHostException e)
        {
            reportError("Cannot reach the server. Probably the network is down.", e);
        }
        catch (PortUnreachableException e)
        {
            reportError("A Connection/ Network error occurred: Cannot reach the port.", e);
        }
        catch (UnknownServiceException e)
        {
            reportError("A Connection/ Network error occurred: " +
                        "Probably it is a read-only resource or wrong MIME type supported.", e);
        }
        catch (UnknownHostException e)
        {
            reportError("Specified server does not exist on the network.", e);
        }
        catch (MalformedURLException e)
        {
            reportError("A Connection/ Network error occurred: " +
                        "Specified URL string is malformed.", e);
        }
        catch (ProtocolException e)
        {
            reportError("A Connection/ Network error occurred: " +
                        "Probably due to a protocol (TCP) error.", e);
        }
        catch (SocketTimeoutException e)
        {
            reportError("Connection timed out.", e);
        }
        catch (SocketException e)
        {
            reportError("Network connection error occurred.", e);
        }
        catch (IOException e)
        {
            reportError("Network error occurred.", e);
        }
        catch (Throwable e)
        {
            reportError(e.getMessage(), e);
        }
    }

    public void close() throws FatalActionException
    {
    }

    /**
     * Replaces the server's status text with a fixed message for 401, 403, 404, 407, 408, 409 and
     * 410; every other status keeps the server's text. It always throws.
     */
    private void throwHttpException(HttpMethodBase method) throws HttpException
    {
        int statusCode = method.getStatusCode();
        String message = method.getStatusText();
        if (statusCode == 401)
        {
            message = "Authorization Failed. Check your username and password.";
        }
        else if(statusCode == 403)
        {
            message = "This is a forbidden resource. " +
                      "Contact your server administrator to check your permissions.";
        }
        else if(statusCode == 404)
        {
            message = "The file was not found.";
        }
        else if(statusCode == 407)
        {
            message = "Authentication failed. " +
                      "You may have to first authenticate with the proxy.";
        }
        else if(statusCode == 409)
        {
            message = "The request could not be completed due to a conflict with the current state of the resource.";
        }
        else if (statusCode == 408)
        {
            message = "The client did not produce a request within the time that the server was prepared to wait.";
        }
        else if(statusCode == 410)
        {
            message = "The requested resource is no longer available at the server and no forwarding address is known.";
        }
        throw new HttpException(message);
    }

    public Date getLastModified()
    {
        return mLastModified;
    }

    public void setLastModified(Date lastModified)
    {
        mLastModified = lastModified;
    }

    /**
     * Always throws, which is why no catch block in the download or upload methods falls through.
     */
    private void reportError(String errorMsg, Throwable e) throws FatalActionException
    {
        Object note = mNotifier.notifyMajorProblem(0, "Calendar Sync",
                                                   "Error occurred: " + errorMsg, e);
        LOGGER.log(Level.SEVERE, "error in sync", e);
        throw new FatalActionException(note);
    }

    /**
     * A new HttpClient per call means redirect hops share no connection or cookie state; only the
     * request's own state and host settings apply.
     */
    private int executeMethod(HttpMethodBase method, ConnectionData con) throws Exception
    {
        HttpClient client = new HttpClient();
        client.executeMethod(getHostConfiguration(con), method, getHttpState(con));

        Header[] headers = method.getResponseHeaders();
        for(int i = 0; i < headers.length; i++)
        {
            LOGGER.finer(headers[i].getName() + " : " + headers[i].getValue());
        }

        return method.getStatusLine().getStatusCode();
    }

    private void setLastModifiedDate(HttpMethodBase method)
    {
        Header modificationDate = method.getResponseHeader("Last-Modified");
        Header serverDate = method.getResponseHeader("Date");

        if (modificationDate != null)
        {
            // The header text is parsed with the Date(String) constructor; without Last-Modified
            // the server's Date header is used instead.
            setLastModified(new Date(modificationDate.getValue()));
        }
        else if (serverDate != null)
        {
            setLastModified(new Date(serverDate.getValue()));
        }
        else
        {
            // Clearing the date makes the next GET unconditional.
            setLastModified(null);
        }
    }

    private HttpState getHttpState(ConnectionData data)
    {
        HttpState state = new HttpState();
        if (isSameServer(data))
        {
            // The credentials are scoped to the host with a null realm, so they are offered for
            // any realm on that host.
            state.setCredentials(null, data.getHost(), new UsernamePasswordCredentials(data.getUsername(), data.getPassword()));
        }
        return state;
    }

    private boolean isSameServer(ConnectionData data)
    {
        // A redirect keeps credentials only for the same object or for an equal host (ignoring
        // case) on the same port without a drop from https to http; an https original redirected
        // to http on the same host fails, while an http original redirected to https passes.
        return data == mData
            || (data.getHost() != null
                && data.getHost().equalsIgnoreCase(mData.getHost())
                && data.getPort() == mData.getPort()
                && (data.isHttps() || !mData.isHttps()));
    }

    private HostConfiguration getHostConfiguration(ConnectionData newConData)
    {
        HostConfiguration hc = new HostConfiguration();
        hc.setHost(newConData.getHost(), newConData.getPort(), newConData.isHttps()?"https":"http");
        return hc;
    }

    public static final String getHTTPDateFormat(Date date)
    {
        // A fresh formatter per call means no SimpleDateFormat instance is shared between threads;
        // with no Locale given, day and month names follow the JVM default locale.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN);
        formatter.setLenient(false);
        // Fixing the zone to GMT makes the z in DATE_PATTERN print "GMT", as HTTP dates require.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(date);
    }
    public static final String DATE_PATTERN = "EEE, d MMM yyyy HH:mm:ss z";


    private void cancelIfRequired()
    {
        if (mThread != null)
        {
            if (KT.killPending())
            {
                // CancelledException is unchecked, since this method declares no throws clause, so
                // it propagates through getDownloadStream up to its explicit rethrow.
                throw new CancelledException();
            }
        }
    }
}
