package st.ata.mc.exim.olex;

import java.io.RandomAccessFile;

/**
 * An open dbx file, as DBXReader.open found it: its type and the file offsets of its indexed
 * items, in index order.
 */
public class DBXInfo {

    /** The dbx file. */
    public RandomAccessFile mFile;

    /** The number of indexed items. */
    public int mIndexCount;

    /** One of Olex.DBX_TYPE_EMAIL and Olex.DBX_TYPE_FOLDER. */
    public int mType;

    /** The offset of each item's indexed-info record. */
    int[] mIndexes;
}
