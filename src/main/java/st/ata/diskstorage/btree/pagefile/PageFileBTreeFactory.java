/*
 * Page-file backed implementation of the B-tree factory. Each of its four methods passes its
 * arguments unchanged to the static BTreeImpl method of the same name. How page sizes, the magic
 * value, the top page and the record id are used, and which errors arise, is therefore decided
 * there. The results are returned just as BTreeImpl produces them.
 */
package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.RecordOutputStream;
import st.ata.diskstorage.pagefile.PageFile;

/**
 * Has no fields, so one instance can serve any number of page files.
 */
public class PageFileBTreeFactory extends BTreeFactory {
	
	/* (non-Javadoc)
	 * @see st.ata.diskstorage.btree.BTreeFactory#create(st.ata.diskstorage.pagefile.PageFile, st.ata.diskstorage.btree.BTreeData, int, int, long)
	 */
	public long create(PageFile pageFile, BTreeData payload, int dataPageSz, int idxPageSz, final long magic) {
		return BTreeImpl.create(pageFile, payload, dataPageSz, idxPageSz, magic);
	}

	/* (non-Javadoc)
	 * @see st.ata.diskstorage.btree.BTreeFactory#getBulkOutputStream(st.ata.diskstorage.pagefile.PageFile, st.ata.diskstorage.btree.BTreeData, int, int)
	 */
	public RecordOutputStream getBulkOutputStream(final PageFile pageFile, final BTreeData payload, final int dataPageSz, final int idxPageSz) {
		return BTreeImpl.getBulkOutputStream(pageFile, payload, dataPageSz, idxPageSz);	
	}

	/* (non-Javadoc)
	 * @see st.ata.diskstorage.btree.BTreeFactory#createBulk(st.ata.diskstorage.pagefile.PageFile, long, int, int, long)
	 */
	public long createBulk(PageFile pageFile, long toppage, int dataPageSz, int idxPageSz, final long magic) {
		return BTreeImpl.createBulk(pageFile, toppage, dataPageSz, idxPageSz, magic);
	}

	/* (non-Javadoc)
	 * @see st.ata.diskstorage.btree.BTreeFactory#open(st.ata.diskstorage.pagefile.PageFile, st.ata.diskstorage.btree.BTreeData, long)
	 */
	public BTree open(PageFile pageFile, BTreeData payload, long rid) {
		return BTreeImpl.open(pageFile, payload, rid);
	}

}
