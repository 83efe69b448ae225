package st.ata.mc.error;

public class FileReadException extends MailClientException
{

    public FileReadException(int disposition, Throwable cause, String fileName)
    {
        super(disposition, cause, new Object[]{fileName});
    }

    public FileReadException(int disposition, Throwable cause)
    {
        // an empty name fills the file parameter of the message
        super(disposition, cause, (Object[]) new Object[]{""});
    }
}
