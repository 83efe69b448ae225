/*
 * Page file error holding an int code such as E_CHECK_OUT_DELETED; the parent exception always
 * receives 0.
 */
package st.ata.diskstorage.pagefile.buddyallocator;

import st.ata.mc.error.MailClientException;

public class PageFileException
    extends MailClientException
{
    public static final int E_CHECK_OUT_DELETED  = 1;

    private final int mError;

    PageFileException(int error)
    {
        super(0);

        mError = error;
    }
}
