/*
 * Wraps a thread interruption with the caller's disposition.
 */
package st.ata.mc.error;

public class TaskInterruptedException extends MailClientException
{

    public TaskInterruptedException(int disposition, InterruptedException cause)
    {
        super(disposition, cause);
    }
}
