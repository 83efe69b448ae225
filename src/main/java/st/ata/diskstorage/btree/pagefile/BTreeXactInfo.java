package st.ata.diskstorage.btree.pagefile;

import java.util.TreeMap;

import st.ata.diskstorage.btree.BTreeData;

/*
 * This struct is used to track state within a transaction.
 */
class BTreeXactInfo {
    /**
     * One shared instance marks a deleted key; chkDeleted tests identity, so a different empty
     * instance would not count as a delete.
     */
    private final static BTreeData DELETED = BTreeNullData.newInstance();

    boolean mInsideXactn = false;
    boolean mWriteThrough = false;
    // this is used to store adds and deletes up
    // the set is accessed via iterator, so the structure
    // needs to maintain ordering based upon key.
    TreeMap mLocalAdds = null;                

    // this is set to the new version of this btrees header 
    // fields if a transaction changes these fields.
    Object /*BTreeHtHeader*/ mNewHeaderInfo = null;

    // for debugging purposes only
    protected String mName;


    BTreeXactInfo(final String name, final boolean writethrough) {
        mName = name;

        mInsideXactn = true;
        mWriteThrough = writethrough;

        // construct this now so that multiple calls to put/delete
        // will not have to allocate this again.
        mLocalAdds = new TreeMap();
    }
    /**
     * After reset mLocalAdds is null, so refresh, removeLocal and putLocal will fail until a new
     * instance is made; getLocal still returns null because mInsideXactn is false.
     */
    protected void reset() {

        // reset these members, to make sure that
        // they are available for gc.
        mInsideXactn = false;
        mWriteThrough = false;
        mNewHeaderInfo = null;
        mLocalAdds = null;
    }

    protected void refresh() {
        mLocalAdds.clear();
        mNewHeaderInfo = null;
    }

    // returns 'true' if inside a transaction that is not write-through;
    // outside a transaction, throws if xactComplain is set.
    protected boolean chkXactAndWriteBack(final boolean xactComplain) {
        if (mInsideXactn) {
            return (!mWriteThrough);
        } else {
            if (xactComplain)
                throw new IllegalStateException(
                    "Error: Hashtable put/delete can be called only inside transaction");
            return false;
        }
    }

    /*
     *  if we are inside a transaction, then get
     *  value from the xact object.  This
     *  can be null!
     */
    protected BTreeData getLocal(long key) {
        if (mInsideXactn) {
            // A null result means the key was not touched in this transaction; a deletion comes
            // back as the DELETED marker instead, so callers must check it with chkDeleted.
            Object o = mLocalAdds.get(new Long(key));
            if (o == null)
                return null;
            return (BTreeData)o;
        }
        return null;
    }


    protected void removeLocal(long key) {
        assert (mInsideXactn);

        // memoize delete 
        mLocalAdds.put(new Long(key), DELETED);  
    }
    protected boolean chkDeleted(final BTreeData val) {
        if (val == DELETED) return true;
        return false;
    }
    /*
     *  if we are inside a transaction, then save this
     *  value into our private structure.
     */
    protected void putLocal(long key, BTreeData val) {
        mLocalAdds.put(new Long(key), val);
    }

    // returns 'true' if we should flush
    protected boolean chkFlush() {
        // FIXME - we should only have restriction on number
        // of put's in here, since deletes can overwrite (ok,
        // well in most cases).
        if (mLocalAdds.size() >= 1000)
            return true; 
        return false;
    }

    public static final Integer[] INTS = {  
        new Integer(1),
        new Integer(2),
        new Integer(3),
        new Integer(4),
        new Integer(5),
        new Integer(6),
        new Integer(7)
    };
    static Class bTreeXactInfoClass;

    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
