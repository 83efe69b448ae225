/*
 * Exception for a transaction call made in the wrong state, always with the shutdown disposition;
 * the code passed in is both stored in mError and used as the only message parameter.
 */
package st.ata.mc.error;

/**
 * Indicates an error in doing a transaction.
 */
public class TransactionException
extends MailClientException
{
    /**
     * These codes are public, static and non-final, so any code can reassign them.
     */
    public static int E_OPERATION_OUTISIDE_TRANSACTION = 1;
    public static int E_ALREADY_IN_TRANSACTION = 2;
    public static int E_COMMIT_WITHOUT_PREPARE = 3;
    public static int E_PREPARE_WITHOUT_TRANSACTION = 4;

    public static int E_TRANSACTION_WITHOUT_RESTART = 5;
    public static int E_OPERATION_WITHOUT_RESTART = 6;

    public final int mError;
    
    public TransactionException( int error )
    {
        super(ED_SHUTDOWN, new Object[] { new Integer(error) });
        mError = error;
    }
}
