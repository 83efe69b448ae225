/*
 * Singleton that turns keys and exceptions into localized text from a resource bundle.
 * setFileSource must run first: it loads the bundle through a class loader rooted at the working
 * directory and records whether that worked. getDisplayString then looks up either a plain key or
 * the exception's class name, formats the result with the exception's parameters, and falls back
 * to the bundle's default message when a key is missing. Every public path is synchronized on the
 * single instance, so loading and lookups never overlap.
 */
package st.ata.mc.error;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class DisplayMessageSource
{

    private static DisplayMessageSource mInstance = null;
    private static final Logger LOGGER = Logger.getLogger(DisplayMessageSource.class.getName());
    private static final String DEFAULT_KEY = "Default message";
    private ResourceBundle mResourceBundle;
    /**
     * Read directly by MailClientException.setFileSource to report whether loading succeeded; it
     * stays false until a load is attempted.
     */
    boolean mLocaleFileSet = false;

    private DisplayMessageSource()
    {
    // created from getInstance()
    // to enforce singleton
    }

    static synchronized DisplayMessageSource getInstance()
    {
        if (mInstance == null) {
            mInstance = new DisplayMessageSource();
        }

        return mInstance;
    }

    synchronized void setFileSource(String fileName, Locale locale)
    {
        // The flag is set before loading and cleared only on the two exceptions caught below.
        mLocaleFileSet = true;
        // Set key-name pair
        try {
            // Local loader whose only search root is the given directory, with the system loader
            // as parent, so bundle files in the working directory are found as well as those on
            // the classpath.
            class MyLoader extends URLClassLoader
            {

                MyLoader(File f, ClassLoader parent) throws MalformedURLException
                {
                    super(new URL[0], parent);
                    addURL(f.toURL()); // javac gives deprecation warning.
                }
            }
            MyLoader ml = new MyLoader(new File("."), ClassLoader.getSystemClassLoader());
            // Locale fallback follows ResourceBundle rules, so "msgs" with fr_CA tries msgs_fr_CA,
            // then msgs_fr, then the default locale's bundles, then msgs.
            mResourceBundle = ResourceBundle.getBundle(fileName, locale, ml);
        } catch (SecurityException e) {
            mLocaleFileSet = false;
        } catch (MalformedURLException e) {
            mLocaleFileSet = false;
        }
    }

    synchronized void setFileSource(String fileName)
    {
        setFileSource(fileName, Locale.getDefault());
    }

    public final synchronized String getDisplayString(String key)
    {
        // Without a loaded bundle, a fixed English text is returned instead of a lookup.
        if (!mLocaleFileSet) {
            return "Locale information not set correctly.";
        }

        assert(mResourceBundle != null);
        if (mResourceBundle == null) {
            LOGGER.severe("Resource bundle not initialized");
            return "Internal error, please check log file for details";
        }
        Object keyValue = null;
        try {
            keyValue = mResourceBundle.getObject(key);
        } catch (MissingResourceException e) {
            keyValue = null;
        }
        // A missing key and a key mapped to null both fall back to the default message.
        if ((String) keyValue == null) {
            return getDefaultMessage();
        }
        return (String) keyValue;
    }

    final synchronized String getDisplayString(MailClientException mce)
    {
        if (!mLocaleFileSet) {
            return "Locale information not set correctly.";
        }

        assert(mResourceBundle != null);
        if (mResourceBundle == null) {
            LOGGER.severe("Resource bundle not initialized");
            return "Internal error, please check log file for details";
        }

        /** get value from resource file using the exception class name
         * as the key; a missing key falls back to the default message
         */
        Object keyValue = null;
        try {
            // The fully qualified class name is the key, so each subclass needs its own entry; a
            // subclass does not inherit its parent's entry.
            keyValue = mResourceBundle.getObject(mce.getClass().getName());
        } catch (MissingResourceException e) {
            keyValue = null;
        }
        if (keyValue == null) {
            return getDefaultMessage();
        }

        String formatString = (String) keyValue;

        try {
            MessageFormat mf = new MessageFormat(formatString);

            // The array length is the highest argument index plus one, so "{0} at {2}" gives 3
            // even though index 1 is never used.
            Format[] formats = mf.getFormatsByArgumentIndex();
            int formatSize = formats == null ? 0 : formats.length;
            int argsSize = mce.getExceptionParameters() == null ? 0 : mce.getExceptionParameters().length;
            assert(formatSize == argsSize) : "Number of arguments in format string and argument list should be same. fmt:" + formatSize + " size:" + argsSize;

            String retVal;
            // A count mismatch yields a generic error and a log entry instead of formatting with
            // too few or too many parameters.
            if (formatSize != argsSize) {
                retVal = "Internal error, please check log file for details";
                LOGGER.severe("In " + mce.getClass().getName() + ", number of arguments are " + argsSize + " was expecting " + formatSize + " arguments");
            } else {
                // Format the strings.  Note that a null parameter is formatted as "null"
                retVal = mf.format(mce.getExceptionParameters());
            }
            return retVal;
        } catch (IllegalArgumentException e) {
            return getDefaultMessage();
        }
    }

    private String getDefaultMessage()
    {
        // Uses the "Default message" key; a value that is not a String is reported as a corrupted
        // locale file.
        Object retVal = mResourceBundle.getObject(DEFAULT_KEY);
        if (retVal == null || retVal instanceof String == false) {
            return "Locale specific file is corrupted";
        }
        return (String) retVal;
    }
}
