/*
 * Exception for an address that could not be parsed; it keeps the address text and uses the
 * continue disposition.
 */
package st.ata.mc.error;

public class AddressParseException extends MailClientException
{

    private final String mAddress;

    public AddressParseException(String address, String message)
    {
        super(ED_CONTINUE, message);
        mAddress = address;
    }

    public String getAddress()
    {
        return mAddress;
    }
}
