package st.ata.diskstorage.btree;

import st.ata.diskstorage.btree.pagefile.PageFileBTreeFactory;
import st.ata.diskstorage.pagefile.PageFile;

public abstract class BTreeFactory {
    /**
     * Shared instance, created when the class loads.
     */
    public static final BTreeFactory BUDDY_ALLOCATOR = new PageFileBTreeFactory();

    /**
     * Creates a new Btree file(rid) based on payload.  The new file has
     2 pages(total): first page is header page which has root page
     id, index & data page sizes, and second is an empty page of
     data page. By adding an entry (or more) to the created Btree
     the root page will get dirty.

     @param pageFile underlying page file. It must be opened and within transaction.
     @param payload This object is used by Btree to create the begining
            of the fixlen or varlen data.
     @param dataPageSz data page size in KB, a power of two in 1..256
     @param idxPageSz index page size in KB, a power of two in 1..256
     @param magic used to distinguish the correct header page(rid)
     @return newly created recordID(header) of the BTree.
    */
    public abstract long create(PageFile pageFile, BTreeData payload, int dataPageSz, int idxPageSz,
                                     long magic);
    public abstract RecordOutputStream getBulkOutputStream(PageFile pageFile, BTreeData payload, int dataPageSz,
                                                      int idxPageSz);
    /**
     * Wraps an existing root page, toppage, with a new header page; no entries are written.
     */
    public abstract long createBulk(PageFile pf, long toppage, int dataPageSz, int idxPageSz, long magic);
    /**
     * The header is not read on open; call restartMagic before any lookup or update.
     */
    public abstract BTree open(PageFile pf, BTreeData payload, long rid);
}
