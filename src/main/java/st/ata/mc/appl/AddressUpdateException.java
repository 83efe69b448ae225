/*
 * Checked exception for a failed address update. It carries a numeric kind in mType and takes its
 * message from a fixed table.
 */
package st.ata.mc.appl;

public class AddressUpdateException extends Exception
{
    public final int mType;

    public static final int          KEY_NOT_FOUND = 1;
    public static final int          KEY_NOT_UNIQUE = 2;
    public static final int          ADDR_MAL_FORMED = 3;

    /**
     * The table is indexed by the type code. Entry 0 is an empty string, so codes 1 to 3 line up
     * with their messages. A type below 0 or above 3 makes msgs[type] throw
     * ArrayIndexOutOfBoundsException inside the constructor.
     */
    private static final String[] msgs = {
        "",
        "Address Update Exception: Key Not Found for Update/Delete",
        "Address Update Exception: Key Not Unique for Create",
        "Address Update Exception: New Address Mal Formed",
    };

    public AddressUpdateException( int type )
    {
        super(msgs[type]);
        mType = type;
    }
}
