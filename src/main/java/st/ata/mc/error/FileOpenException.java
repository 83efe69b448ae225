package st.ata.mc.error;

public class FileOpenException extends MailClientException
{

    public FileOpenException(int disposition, Throwable cause, String fileName)
    {
        super(disposition, cause, new Object[]{fileName});
    }

    public FileOpenException(int disposition, Throwable cause)
    {
        // an empty name fills the file parameter of the message
        super(disposition, cause, (Object[]) new Object[]{""});
    }
}
