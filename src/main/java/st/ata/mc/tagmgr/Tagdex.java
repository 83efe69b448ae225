/*
 * Keeps, for each integer tag id, an on-disk B-tree of document ids, and a disk hash that maps
 * each tag id to its tree's page id as decimal text. restart loads every tree listed in the hash
 * into a shared map. beginTransaction gives the calling thread its own copy of that map, and edits
 * and reads go through the copy. prepare and commit then write the hash and the trees, and commit
 * merges the copy back into the shared map. Outside a transaction, getTag reads the shared map
 * instead.
 */
package st.ata.mc.tagmgr;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.pagefile.BTreeNullData;
import st.ata.diskstorage.hash.DiskHash;
import st.ata.diskstorage.hash.DiskHashFactory;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.TransactionalResource;
import st.ata.util.LongVector;
import st.ata.util.Text;

class Tagdex
	implements TransactionalResource
{
	/**
	 * prepare and commit check this flag; while it is false, they prepare and commit the hash
	 * explicitly.
	 */
	private static final boolean WRITE_THROUGH = false;
	private static final int BTREE_INDEX_PAGE_SZ = 1;
	private static final int BTREE_LEAF_PAGE_SZ = 1;
	/**
	 * The same value is given when the hash is created and again in restart.
	 */
	private static final long TAG_TABLE_MAGIC = 2558404869834754988L;
	private static final long TAG_BTREE_MAGIC = 624635383204780L;
	/**
	 * Trees store only keys, so one shared empty payload serves every insert: a docid's presence
	 * in a tree is the whole mapping.
	 */
	private static final BTreeNullData NULL_BTREE_DATA = BTreeNullData.newInstance();

	private final PageFile mPF;
	private final DiskHash mHash;

	/**
	 * Committed tag id (Integer) to BTree. It is filled by restart and updated only in commit.
	 */
	private final HashMap mTagBTree;
	/**
	 * The per-thread copy of mTagBTree during a transaction. It is null before beginTransaction
	 * and after commit.
	 */
	private final ThreadLocal mLocal = new ThreadLocal();

	public Tagdex(PageFile pf, long pid)
	{
		mPF = pf;
		mTagBTree = new HashMap();

		mHash = DiskHashFactory.BUDDY_ALLOCATOR.open(mPF, pid);
	}

	/**
	 * Returns the page id of a new tag hash; pass that id to open later.
	 */
	public static long create(PageFile pf)
	{

		long pid = DiskHashFactory.BUDDY_ALLOCATOR.create(pf, 4, 32, -1, TAG_TABLE_MAGIC);
		return pid;
	}

	public static Tagdex open(PageFile pf, long pid)
	{
		return new Tagdex(pf, pid);
	}

	public static boolean exists(File dir)
	{
		return true;
	}

	public static void delete(File dir)
	{
	}


	/**
	 * The trees are loaded by restart before checking, because check only walks the shared map.
	 */
	public static void check(
		int vid,
		PageFile pf,
		long pid,
		ProtocolProgressListener ppl)
		throws InterruptedException
	{

		Tagdex x = Tagdex.open(pf, pid);
		x.restart(vid);

		ppl.reportMajorStep("Checking tag index...");
		x.check(ppl);
		x.close();
	}

	public void createTag(int tagid)
	{

		createTagInternal(tagid);
	}

	/**
	 * Requires beginTransaction on this thread, because the thread's map is dereferenced without a
	 * null check. A new tree begins its own transaction, so the prepare and commit of this
	 * transaction cover it. The hash then records its page id.
	 */
	private BTree createTagInternal(int tagid)
	{
		HashMap tagbtree = (HashMap) mLocal.get();
		BTree comp = (BTree) tagbtree.get(new Integer(tagid));
		if (comp != null)
		{
			// already exists
			return comp;
		}


		// create new b-tree
		BTreeData payload = BTreeNullData.newInstance();
		long bid =
			BTreeFactory.BUDDY_ALLOCATOR.create(mPF, payload, BTREE_INDEX_PAGE_SZ, BTREE_LEAF_PAGE_SZ, TAG_BTREE_MAGIC);

		comp = BTreeFactory.BUDDY_ALLOCATOR.open(mPF, payload, bid);
		comp.restartMagic(TAG_BTREE_MAGIC);
		try
		{
			comp.beginTransaction(true);
		}
		catch (IOException e)
		{
			throw new MailClientException(0, "Unable to begin transaction", e);
		}


		tagbtree.put(new Integer(tagid), comp);
		// Stored as decimal text; restart parses it back with Integer.parseInt.
		Text newRec = new Text(String.valueOf(bid));
		mHash.put(tagid, newRec);

		return comp;
	}

	/**
	 * Covers only the trees in this thread's map, so it also needs an open transaction.
	 */
	public void flush()
	{

		mHash.flush();

		HashMap tagbtree = (HashMap) mLocal.get();
		Iterator it2 = tagbtree.values().iterator();
		while (it2.hasNext())
		{
			final BTree comp = (BTree) it2.next();
			comp.flush();

		}

	}

	public void deleteTag(int tagid)
	{

		// The hash entry and the thread's map entry are dropped, and the shared map's at commit.
		// The tree stays in the page file.
		mHash.remove(tagid);
		HashMap tagbtree = (HashMap) mLocal.get();
		if (tagbtree != null)
		{
			tagbtree.remove(new Integer(tagid));
		}

	}

	public void addDocidToTag(int tagid, long docid)
	{

		HashMap tagbtree = (HashMap) mLocal.get();
		BTree comp = (BTree) tagbtree.get(new Integer(tagid));
		if (comp == null)
		{
			// didn't exist
			comp = createTagInternal(tagid);
		}

		// Inserting a docid that is already present is left to the BTree to handle.
		comp.insert(docid, NULL_BTREE_DATA);
	}

	/**
	 * A null or empty list and an unknown tag both return without touching the disk. An
	 * IOException from the tree becomes a FileReadException.
	 */
	public void removeTagDocidMapping(int tagid, LongVector removedDocids)
	{
		if (removedDocids == null || removedDocids.size() == 0)
		{
			// nothing to remove?!
			return;
		}

		HashMap tagbtree = (HashMap) mLocal.get();
		BTree comp = (BTree) tagbtree.get(new Integer(tagid));
		if (comp == null)
		{
			// nothing to remove
			return;
		}

		try
		{
			for (int i = 0; i < removedDocids.size(); i++)
			{
				comp.remove(removedDocids.elementAt(i));
			}
		}
		catch (IOException e)
		{
			throw new FileReadException(0, e, "Disk btree");
		}

	}

	/**
	 * Creates the tag when it is missing, but only when there is at least one docid to add.
	 */
	public void addTagDocidMapping(int tagid, LongVector addedDocids)
	{
		if (addedDocids == null || addedDocids.size() == 0)
		{
			// nothing to add
			return;
		}

		HashMap tagbtree = (HashMap) mLocal.get();
		BTree comp = (BTree) tagbtree.get(new Integer(tagid));
		if (comp == null)
		{
			// didn't exist
			comp = createTagInternal(tagid);
		}

		for (int i = 0; i < addedDocids.size(); i++)
		{
			comp.insert(addedDocids.elementAt(i), NULL_BTREE_DATA);
		}
	}

	public PostingStream getTag(int tagid)
	{

		HashMap tagbtree = (HashMap) mLocal.get();
		// No transaction on this thread, so read the committed trees; inside one, the thread's
		// uncommitted additions and deletions are visible.
		if (tagbtree == null)
		{
			tagbtree = mTagBTree;
		}

		BTree comp = (BTree) tagbtree.get(new Integer(tagid));

		if (comp == null)
		{
			// empty or nonexistent tag
			return PostingStream.EMPTY;
		}

		return comp.getKeyStream(mPF);

	}

	/**
	 * Each tag's stream must strictly decrease and ends at Long.MIN_VALUE. For 9, 5, 5 the second
	 * 5 is reported, because 5 >= 5. A tree that is out of order is reported, and the check moves
	 * on.
	 */
	private void check(ProtocolProgressListener ppl)
		throws InterruptedException
	{

		Iterator it2 = mTagBTree.keySet().iterator();
		while (it2.hasNext())
		{
			// Interruption is tested once per tag, not per docid.
			if (Thread.interrupted())
			{
				throw new InterruptedException();
			}

			Integer tagid = (Integer) it2.next();
			BTree comp = (BTree) mTagBTree.get(tagid);

			PostingStream ps = comp.getKeyStream(mPF);
			long docid = Long.MAX_VALUE;
			for (long next; (next = ps.next()) != Long.MIN_VALUE;)
			{
				if (next >= docid)
				{
					ppl
						.reportMinorProblem("Error in posting stream for tag " +
							tagid +
							"(" +
							next +
							" after " +
							docid +
							")",
							null);
				}
				docid = next;
			}


		}
	}

	public void close()
	{
	}


	public synchronized void beginTransaction()
	{
		beginTransaction(WRITE_THROUGH);
	}

	/**
	 * Every committed tree starts its transaction with true, whatever the argument. The thread's
	 * copy is taken only after all of them have started, so an IOException leaves this thread
	 * without a copy.
	 */
	public void beginTransaction(boolean writethrough)
	{

		try
		{
			mHash.beginTransaction();
			// so we can rollback later
			Iterator it = mTagBTree.values().iterator();
			while (it.hasNext())
			{
				final BTree comp = (BTree) it.next();
				comp.beginTransaction(true);
			}
		}
		catch (IOException e)
		{
			throw new MailClientException(0, "Unable to begin transaction", e);
		}

		// HashMap.clone is shallow, so both maps share the BTree objects; only which tags exist is
		// private to the thread.
		mLocal.set(mTagBTree.clone());
	}

	/**
	 * The hash is prepared first, then every tree in this thread's map, including trees created in
	 * this transaction. An IOException becomes a FileWriteException.
	 */
	public void prepare(int vid)
	{
		if (!WRITE_THROUGH)
		{
			try
			{

				mHash.prepare(vid);
			}
			catch (IOException e)
			{
				throw new FileWriteException(0, e, "Hash");
			}
		}



		HashMap tagbtree = (HashMap) mLocal.get();
		Iterator it2 = tagbtree.values().iterator();
		while (it2.hasNext())
		{
			final BTree comp = (BTree) it2.next();
			try
			{
				comp.prepare(vid);
			}
			catch (IOException e)
			{
				throw new FileWriteException(0, e, "Btree");
			}

		}

	}

	public void commit()
	{
		if (!WRITE_THROUGH)
		{
			mHash.commit();
		}


		HashMap tagbtree = (HashMap) mLocal.get();
		// A tag deleted in this transaction is missing from the copy, and leaves the shared map.
		mTagBTree.keySet().retainAll(tagbtree.keySet());
		Iterator it2 = tagbtree.keySet().iterator();
		while (it2.hasNext())
		{
			final Integer key = (Integer) it2.next();
			final BTree comp = (BTree) tagbtree.get(key);
			// Trees created in this transaction are published here; trees already present keep
			// their shared entry.
			if (mTagBTree.get(key) == null)
			{
				mTagBTree.put(key, comp);
			}
			comp.commit();
		}

		// Clearing the copy ends the transaction for this thread, so getTag falls back to
		// mTagBTree.
		mLocal.set(null);

	}

	/**
	 * Call once after open and before any transaction; it rebuilds mTagBTree from the hash
	 * entries. For example, an entry of 7 mapped to "4096" opens the tree at page 4096 under tag
	 * 7.
	 */
	public void restart(int vid)
	{
		mHash.restartMagic(TAG_TABLE_MAGIC);

		HashMap hash = new HashMap();
		mHash.toMap(hash);

		Iterator it = hash.keySet().iterator();

		while (it.hasNext())
		{
			Long key = (Long) it.next();
			int tagid = (int) key.longValue();
			String pidStr = ((Text) hash.get(new Long(tagid))).toString();
			int pid = Integer.parseInt(pidStr);

			BTree comp =
				BTreeFactory.BUDDY_ALLOCATOR.open(mPF, NULL_BTREE_DATA, pid);
			comp.restartMagic(TAG_BTREE_MAGIC);
			mTagBTree.put(new Integer(tagid), comp);

		}

	}

}
