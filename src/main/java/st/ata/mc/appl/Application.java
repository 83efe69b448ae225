/*
 * Entry point to the mail client's back end. It starts and stops the client and creates, opens,
 * checks, rebuilds and deletes repositories by path. It also holds the Callback that receives
 * operation events, and offers loggers, properties, address parsing and configuration load and
 * save. Opening returns a DocumentStore, while checking and rebuilding return an Operation, and
 * each of these can throw InUseException.
 */
package st.ata.mc.appl;

import java.util.logging.Logger;

import st.ata.io.SXConfig;
import st.ata.util.AList;

public interface Application
{
    public static final int DOES_NOT_EXIST = 0;
    public static final int         EXISTS = 1;
    public static final int      DONT_KNOW = 2;
    public static final int         IN_USE = 3;

    /**
     * The four status values are distinct bits (1, 2, 4, 8), so they can be told apart bit by bit
     * when passed to setSystemStatus.
     */
    public static final int STATUS_FOCUS_NOT_BUSY = 1;
    public static final int     STATUS_FOCUS_BUSY = 2;

    public static final int STATUS_NOFOCUS_NOT_BUSY = 4;
    public static final int     STATUS_NOFOCUS_BUSY = 8;

    public void startup();

    public void shutdown();

    public int exists( String path );

    public void createRepository(String path);

    public DocumentStore openRepository( String path ) throws InUseException;

    public Operation checkRepository(String path,
                              String password,
                              Object clientData)
            throws InUseException;

    public Operation rebuildRepository(String path,
                                     String password,
                                     Object clientData)
            throws InUseException;

    public void deleteRepository( String path )
            throws InUseException;

    public Callback setCallback(Callback callback);

    public Callback getCallback();

    public void setSystemStatus(int status);

    public Logger getLogger(String name);

    public String  getProperty( String  key );

    public String getPackagedLogFilename();

    public AList[] parseAddresses( String addrlist );

    public String getDisplayNames( String addrlist );

    public AList newAList();

    public SXConfig newSXConfig();

    public AList loadConfig(String path);

    public void saveConfig(String path, AList config);
}
