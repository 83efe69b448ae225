package st.ata.mc.error;

public class FileCloseException extends MailClientException
{

    public FileCloseException(int disposition, Throwable cause, String fileName)
    {
        // The file name becomes the single parameter of the localized message.
        super(disposition, cause, new Object[]{fileName});
    }

    public FileCloseException(int disposition, Throwable cause)
    {
        // an empty name fills the file parameter of the message
        super(disposition, cause, (Object[]) new Object[]{""});
    }
}
