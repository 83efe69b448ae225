/*
 * Exception for damaged stored data; every constructor sets the rebuild disposition, whatever
 * message or cause it is given.
 */
package st.ata.mc.error;

public class DataCorruptionException extends MailClientException
{

    public DataCorruptionException()
    {
        super(ED_REBUILD);
    }

    public DataCorruptionException(final String msg)
    {
        super(ED_REBUILD, msg);
    }

    public DataCorruptionException(String msg, Throwable t)
    {
        super(ED_REBUILD, msg, t);
    }
}
