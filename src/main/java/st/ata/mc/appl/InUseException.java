/*
 * A MailClientException subtype, declared by Application's repository methods. It is always built
 * with the fixed code 1.
 */
package st.ata.mc.appl;

import st.ata.mc.error.MailClientException;

public class InUseException extends MailClientException
{
    public InUseException(String msg)
    {
        super(1);
    }
}
