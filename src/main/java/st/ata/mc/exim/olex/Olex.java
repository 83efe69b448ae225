package st.ata.mc.exim.olex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A collection of folder listings maintained by Outlook Express are called
 * "datastores", which are made available in dbx format and contain a number of 
 * "items".
 * 
 * To load any of these "datastores", use the method 
 *     Olex.open(File f)
 * 
 * This returns a DBXInfo struct that can be passed to getFolders(DBXInfo)
 * when it represents the "Folders.dbx" file.  Instances of this class
 * iterate over the items of a dbx: users call reset() then next(flags).
 * 
 * Clients should not use the methods in DBXReader directly, as this is 
 * simply an implementation class.
 */
public class Olex {

    public static final int DBX_TYPE_EMAIL = 0;
    public static final int DBX_TYPE_NEWS = 1;
    public static final int DBX_TYPE_FOLDER = 2;
    public static final int DBX_TYPE_VOID = 3;

    // flag
    // 0001: indicates a body element is present
    public static final int DBX_FLAG_BODY = 0x01;
    public static final int DBX_EMAIL_FLAG_ISSEEN = 0x0080;

    private DBXInfo mDBXInfo;
    
    /** 
     * Index of the current item
     */
    private int mItemCount; 

    /**
     * 
     * @param f the dbx file to open
     */
    public Olex(File f) throws IOException {
        // DBXReader.open may return null, so check isNull before using the other methods.
        mDBXInfo = DBXReader.open(new RandomAccessFile(f, "r"));
    }
    public boolean isNull() {
        return (mDBXInfo == null);
    }

    /**
     * @return the length of the underlying dbx file, or -1 if it cannot
     * be determined
     */
    public long size() {
        try {
            return mDBXInfo.mFile.length();            
        } catch (IOException ioe) {
            return -1;
        }
    }
    
    public int itemCount() {
        return mDBXInfo.mIndexCount;
    }

    /**
     * 
     * @param f the dbx file to open
     */
    public static DBXInfo open(File f) throws IOException {
        return DBXReader.open(new RandomAccessFile(f, "r"));
    }

    /**
     * @return the number of indexed items in this dbx file
     */
    public int indexCount() {
        return mDBXInfo.mIndexCount;
    }

    /**
     * 
     * @return the type of this dbx
     */
    public int type() {
        return mDBXInfo.mType;
    }

    /**
     * Changes the next() iterated value to 0 (the next to be next() 
     * returned will be the first object in the dbx).
     */
    public void reset() {
        mItemCount = 0;
    }

    /**
     * Returns an array of FolderStruct, one per indexed item of the dbx.
     * 
     * @param dbx a DBXInfo struct representing the "Folders.dbx" file.
     * @return the folders of the dbx, indexed as in the dbx.
     */
    public static FolderStruct[] getFolders(DBXInfo dbx) throws IOException {
        FolderStruct[] folders = new FolderStruct[dbx.mIndexCount];
        // Each slot is filled by its own index, so the order of the loop does not change the
        // result; every item is cast to FolderStruct, so a dbx other than Folders.dbx will fail
        // with ClassCastException.
        for (int y = dbx.mIndexCount - 1; y >= 0; y--) {
            folders[y] = (FolderStruct) get(dbx, y, 0);
        }
        return folders;
    } 

    private static Object get(DBXInfo dbx, int index, int flags)
                 throws IOException {
        return DBXReader.item(dbx, index, flags);
    }

    /**
     * retrieves the next item in this dbx
     *
     * @param flags
     * @return the next item, or <code>null</code> when all items have
     *         been returned
     */
    public Object next(int flags) throws IOException {
        // A negative count or one past the index count ends iteration, and the count is left
        // unchanged, so next keeps returning null until reset.
        if ((mItemCount < mDBXInfo.mIndexCount) && (mItemCount >= 0)) {
            // Post-increment: the item at the current index is read, then the cursor moves, so a
            // failing read still skips that item on the next call.
            return get(mDBXInfo, mItemCount++, flags);
        }
        return null;
    }
}
