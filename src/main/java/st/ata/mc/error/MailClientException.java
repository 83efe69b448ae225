/*
 * Unchecked base for the mail client's exceptions. Each one carries a disposition (shut down,
 * continue or rebuild) that tells handlers how to react, an optional array of message parameters,
 * and an optional context object. The localized display text is built by DisplayMessageSource from
 * the class name and these parameters, which is why the setFileSource methods here only forward to
 * that singleton and report whether the load worked.
 */
package st.ata.mc.error;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.logging.Logger;

public class MailClientException extends RuntimeException
{

    private static final Logger LOGGER = Logger.getLogger(MailClientException.class.getName());
    /**
     * Shut down the application. Data store should be in a
     * consistent state before using this disposition.
     */
    public static final int ED_SHUTDOWN = 0;
    /**
     * Continue execution. Something took place which did not
     * corrupt the data as such, but operation was ok.
     */
    public static final int ED_CONTINUE = 1;
    /**
     * An exception which suggests that a rebuild may resolve the
     * problem.
     */
    public static final int ED_REBUILD = 2;
    /**
     * Mutable through setDisposition, so a handler can change the disposition before passing the
     * exception on.
     */
    private int mExceptionDisposition;
    /**
     * Positional arguments for the localized message format; null when the constructor takes none.
     */
    private final Object[] mExceptionParameters;
    private Object mContext;

    public MailClientException(int disposition)
    {
        this(disposition, (String) null);

    }

    public MailClientException(int disposition, String message)
    {
        super(message);
        mExceptionDisposition = disposition;
        mExceptionParameters = null;
    }

    public MailClientException(int disposition, String message, Object[] p)
    {
        super(message);
        mExceptionDisposition = disposition;
        mExceptionParameters = p;
    }

    public MailClientException(int disposition, Throwable cause)
    {
        this(disposition, null, cause);
    }

    public MailClientException(int disposition, String message, Throwable cause)
    {
        super(message, cause);
        mExceptionDisposition = disposition;
        mExceptionParameters = null;
    }

    protected MailClientException(int disposition, Throwable cause, Object[] params)
    {
        this(disposition, null, cause, params);
    }

    protected MailClientException(int disposition, String msg, Throwable cause, Object[] params)
    {
        super(msg, cause);
        mExceptionDisposition = disposition;
        mExceptionParameters = params;
       
        // A null entry is only logged; it is still stored and formats as "null".
        if ( params != null ) {
            for( int i = 0; i < params.length; i++ ) {
                if ( params[i] == null ) {
                    LOGGER.severe("In " + getClass().getName() + " element " + i + " is NULL" );
               }
            }
        } 
    }

    /**
     * No message and no cause are given here; the text comes only from the resource bundle.
     */
    protected MailClientException(int disposition, Object[] params )
    {
        mExceptionDisposition = disposition;
        mExceptionParameters = params;
    }

// localized message for this exception from DisplayMessageSource
    public String getDisplayString()
    {
        return DisplayMessageSource.getInstance().getDisplayString(this);
    }

    public static boolean setFileSource(String fileName)
    {
        DisplayMessageSource.getInstance().setFileSource(fileName);
        // The static and instance versions share the same singleton, so either call replaces the
        // bundle for all exceptions.
        return DisplayMessageSource.getInstance().mLocaleFileSet;
    }

    public boolean setFileSource(String fileName, Locale locale)
    {
        DisplayMessageSource.getInstance().setFileSource(fileName, locale);
        return DisplayMessageSource.getInstance().mLocaleFileSet;
    }

    public void setDisposition(int disposition)
    {
        mExceptionDisposition = disposition;
    }

    public int getDisposition()
    {
        return mExceptionDisposition;
    }

    public Object[] getExceptionParameters()
    {
        return mExceptionParameters;
    }

    public void setContext(Object context)
    {
        mContext = context;
    }

    public Object getContext()
    {
        return mContext;
    }

    public String getContextString()
    {
        return mContext == null ? "" : mContext.toString();
    }

    public String getDetailsString()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out);
        // Includes the cause chain, because printStackTrace prints every "Caused by" section.
        printStackTrace(ps);
        ps.flush();
        return out.toString();

    }

    /**
     * Get exception description excluding stack trace.
     * @return string containing human readable exception description
     */
    public String getShortDescription()
    {
        // Walks the cause chain and returns the first non-null message; for example, an exception
        // without a message whose cause says "disk full" returns "disk full", and "" if no link
        // has one.
        for (Throwable t = this; t != null; t = t.getCause()) {
            String s = t.getMessage();
            if (s == null) {
                continue;
            }
            return s;
        }
        return "";

    }
}
