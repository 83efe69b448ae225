/*
 * Drains items from a queue into a repository in batches, optionally passing each small item
 * through a spam rewriter first. doAction repeatedly calls processBatch, which opens a
 * transaction, stores items until a new-document count or byte limit is reached, then commits.
 * After each batch, processDuplicates applies tags to any documents the repository reported as
 * already present, and notifyItemsProcessed tells the queue about the items just stored.
 * mDuplicates and mProcessedItems carry work from processBatch to these two later steps. Progress,
 * duplicate counts and problems are reported to the inherited mCoordinator.
 */
package st.ata.mc.applimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.util.KT;
import st.ata.util.SpamFuAdapter;
import st.ata.util.SpamFuException;

/**
 * This class is responsible for reading items from a BloombaItemQueue,
 * optionally checking them for spam, and storing them in a repository.
 */

public class Insert extends KillableRunnable
  {
  /**
   * Default number of new documents stored before processBatch commits and ends the batch early;
   * duplicates and failed items do not count toward it.
   */
  private static final int DEFAULT_COMMIT_FREQUENCY = 100;
  private int mCommitFrequency = DEFAULT_COMMIT_FREQUENCY; // Documents
  private static final int DEFAULT_DUPLICATE_COMMIT_FREQUENCY = 200;
  private int mDuplicateCommitFrequency = DEFAULT_DUPLICATE_COMMIT_FREQUENCY;  // Documents
  /**
   * 1000 * 1024 = 1,024,000 bytes, compared with the running sum of each item's size as read
   * before any spam rewrite.
   */
  private static final int DEFAULT_COMMIT_SIZE_BYTES = 1000 * 1024;
  private int mCommitSizeBytes = DEFAULT_COMMIT_SIZE_BYTES;  // bytes
  private transient static final Logger LOGGER = Logger.getLogger(Insert.class.getName());
  /**
   * Running total of duplicates across all batches, so the coordinator receives a cumulative count
   * rather than a per-batch one.
   */
  private int mTotalDuplicates = 0;

  private final BloombaItemQueue mQueue;
  private final Object mTransactionSaga, mTransactionType;
  private final TagStrategy mTagStrategy;
  private final Repository mRepository;
  private final long mAfterTime;
  private final Filter mFilter;
  /**
   * Duplicates whose tagging is deferred; their documents stay open until processDuplicates tags
   * and closes them.
   */
  private ArrayList mDuplicates = new ArrayList();
  /**
   * Items stored since the last notifyItemsProcessed; the queue is only told about them after
   * their batch has been committed.
   */
  private final ArrayList mProcessedItems = new ArrayList();
  private final boolean mCheckForSpam;
  private final int mMaxSpamSize;
  /**
   * Index 0 holds the cumulative imported size and index 1 the item count; the same array is
   * passed to notifyMinorStep every time.
   */
  private int[] mMinorDetails= new int[2];


  public static Insert create( final BloombaItemQueue queue,
                               final Object transactionSaga,
                               final Object transactionType,
                               final TagStrategy tagStrategy,
                               final long afterTime,
                               final Filter filter,
                               final Repository repository,
                               final KillableCoordinator killable,
                               final boolean checkForSpam,
                               final int maxSpamSize
                             )
  {
    return new Insert( queue, transactionSaga, transactionType, tagStrategy,
                       afterTime, filter, repository, killable,
                       checkForSpam, maxSpamSize
                     );
  }

  public Insert( final BloombaItemQueue queue,
		   final Object transactionSaga,
		   final Object transactionType,
		   final TagStrategy tagStrategy,
		   final long afterTime,
		   final Filter filter,
		   final Repository repository,
		   final KillableCoordinator killable,
                   final boolean checkForSpam,
                   final int maxSpamSize
               )
    {
    super(killable);
    mQueue = queue;
    mTransactionSaga = transactionSaga;
    mTransactionType = transactionType;
    mTagStrategy = tagStrategy;
    mRepository = repository;
    mAfterTime = afterTime;
    mFilter = filter;

    mCheckForSpam = checkForSpam;

    mMaxSpamSize = maxSpamSize;
    }

  public void setCommitSizeBytes( final int size )
    {
    mCommitSizeBytes = size;
    }

  public void setCommitFrequency( final int count )
    {
    mCommitFrequency = count;
    }

  public void setDuplicateCommitFrequency( final int count )
    {
    mDuplicateCommitFrequency = count;
    }


  /**
   * If a saga transaction is given it stays open across all batches, and each batch opens its own
   * transaction inside it.
   */
  protected void doAction()
    throws KT.KillPendingException
    {
    final KT kt = KT.currentKTThread();

    if(mTransactionSaga != null)
      {
      mRepository.beginTransaction(mTransactionSaga);
      }
    try {
      boolean done;
      do
        {
        // The order matters: processBatch commits first, then duplicates are tagged in their own
        // transaction, and only then is the queue told which items were stored.
        done = processBatch();
        // Passing done forces the last duplicates to be flushed even when fewer than the flush
        // threshold remain.
        processDuplicates(done);
        notifyItemsProcessed();
        KT.checkKillPending(kt);
        }
      while(!done);

      // The saga is only committed if it is still the repository's current mode, so a saga that
      // has already ended is not committed again.
      if ( mTransactionSaga != null
           && mRepository.getTransactionMode() == mTransactionSaga
         )
        {
        mRepository.commit();
        }
      }
    catch(KT.KillPendingException kpe)
      {
      // A kill also commits the saga so the work already done is kept, then rethrows so the caller
      // sees the kill.
      if ( mTransactionSaga != null
           && mRepository.getTransactionMode() == mTransactionSaga
         )
        {
        mRepository.commit();
        }
      throw kpe;
      }
    // Reached only when the queue ran dry without a kill; a kill skips this.
    mQueue.done();
    }

  /**
   *  Remember to tell the Repository information about the transaction
   *  as it starts and ends.
   *
   *  @return false if the batch stopped early to commit, true otherwise.
   */

  private boolean processBatch()
    throws KT.KillPendingException
    {
    int batchByteCount = 0;
    int batchNewDocumentCount = 0;
    final KT kt = KT.currentKTThread();
    Object note = null;
    // Every return path below commits this transaction, so each batch leaves the repository with
    // one begin matched by one commit.
    mRepository.beginTransaction(mTransactionType);
    try {
      BloombaItem item = mQueue.dequeue();
    
      SpamFuAdapter spamfuAdapter = null;
      // The adapter is only fetched when spam checking is on and there is at least one item; if
      // loading fails, spamfuAdapter stays null.
      if(mCheckForSpam && item != null)
        {
        // Only get the instance if there is work to do, 
        // so we don't create an instance before we need it.
        try { spamfuAdapter = SpamFuAdapter.getInstance(); }
        catch(SpamFuException sfe)
          {
          // Loading failure is only reported; the per-item SpamFuAdapter.isLoaded check decides
          // whether checkSpam is later attempted.
          mCoordinator.notifyMajorProblem(
                       1,
                       "inserter/batch",
                       "Error in loading Spam detection DLLs.\n" +
                       "Spam checking is disabled"
                     );
          }
        }

      // Local to this batch, so a spam error turns checking off only until the next processBatch
      // call.
      boolean batchDisabled = false;
      while(item != null)
        {
        int status;
        try {

          InputStream in = item.getContents();
          // Captured before checkSpam can shrink or grow the item through updateSize, so
          // batchByteCount counts original bytes.
          int oldSize = item.getSize();
          if(mCheckForSpam)
            {
            /* If we encountered an error earlier this batch,
             * we use this to ensure spam remains disabled.
             */
            if(!batchDisabled && SpamFuAdapter.isLoaded()) 
              {
              try 
                {
                // Only items strictly smaller than mMaxSpamSize are rewritten; larger ones go
                // through unchanged.
                if(item.getSize()  < mMaxSpamSize) 
                  {
                  in = checkSpam(item, in, spamfuAdapter);
                  }
                }
              catch(IOException ioe)
                {
                LOGGER.severe("IOException in Insert:  spam check disabled for this batch.");
                mCoordinator.notifyMajorProblem( 
                         1,
                         "inserter/spamfu",
                         "Internel Error during spam detection."
                         );
                // After an error the stream may be partly read or closed, so a fresh getContents
                // stream replaces it.
                batchDisabled = true;
                in = item.getContents(); // reset the input stream.
                // we can reuse the existing spamfuAdapter.
                }
              catch(SpamFuException sfe)
                {
                mCoordinator.notifyMajorProblem( 
                         1,
                         "inserter/spamfu",
                         "Internel Error during spam detection.\n"+
                         "Spam Checking is disabled."
                         );
                batchDisabled = true;
                in = item.getContents(); // reset the input stream.
                // we can reuse the existing spamfuAdapter
                }
              }
            }

          // The byte limit is checked only after a new document; duplicates and failures still add
          // bytes that take effect at the next new document.
          batchByteCount += oldSize;
          // item.getSize() is read again here so that a size changed by checkSpam matches the
          // rewritten stream.
          final DocPlusPlus doc
	    = mRepository.newDocument(
				in,
				item.getDoctype(),
				item.getCollection(),
				item.getSize(),
				item.getSource(),
				item.getUid(),
				mAfterTime
			      );

          // 0 = new document, 1 = duplicate, 2 = no document created
          if(doc == null)
            {
            status = 2;
            }
          else if(doc.isNew())
            {
            updateDocuments(item, doc);
            status = 0;
            }
          else
            {
            // The document is not closed here; it is closed later when processDuplicates tags it.
            mDuplicates.add(new DuplicateItem(item, doc));
            status = 1;
            }

          // With no document there is no docid, so a status-2 item is reported as a problem but
          // never passed to the queue.
          if(doc != null)
            itemProcessed(item, doc.getDocid(), status);

          switch(status)
            {
            case 0:
                // Processed a new document
              ++batchNewDocumentCount;
              // For example, with defaults the 100th new document, or any new document once
              // 1,024,000 bytes are reached, commits and ends the batch; the finally block still
              // closes the item.
              if (batchByteCount >= mCommitSizeBytes
                  || batchNewDocumentCount >= mCommitFrequency)
              {
                mRepository.commit();
                return false;
              }
              break;
            case 1:
              // The count is pre-incremented, so the first duplicate reports 1.
              mCoordinator.reportDuplicateCount(++mTotalDuplicates);
              break;
            case 2:
              {
              final String msg
                = new StringBuffer()
                      .append("Unable to process message type:")
                      .append(item.getDoctype())
                      .append(" source:")
                      .append(item.getSource())
                      .append(" uid:")
                      .append(item.getUid())
                      .append(" size:")
                      .append(item.getSize())
                      .toString();
      	    mCoordinator.notifyMinorProblem(
                  0,
                  "inserter/batch",
                  msg
                );
              break;
              }
            }
          }
        catch(final RuntimeException e)
          {
          // Any runtime failure while storing an item is turned into a major-problem notification
          // that the abort below uses.
          note = mCoordinator.notifyMajorProblem(1, "inserter", "Unexpected error", e);
          }
        finally
          {
          // The item is closed only when nothing has gone wrong; a failed close becomes the
          // notification that aborts.
          if(note == null) try { item.close(); } catch(IOException ioe) { note = mCoordinator.notifyMajorProblem(0, "inserter", "Unable to close item", ioe); }
          }
        if(note != null)
          {
          // Once a notification exists the whole operation is aborted through the coordinator
          // rather than skipping just this item.
          mCoordinator.signalOperationAbort(0, note);
          }
  
  	// A kill breaks out to the normal commit and returns true, so doAction still flushes
  	// duplicates and notifies the queue before its own kill check throws.
  	if(kt.isKillPending())
  	  {
  	  break;
  	  }
  
  	// Ending the batch here lets doAction call processDuplicates, which sees the same threshold
  	// exceeded and flushes.
  	if(duplicatesNeedFlush())
  	  {
  	  mRepository.commit();
  	  return false;
  	  }
        item = mQueue.dequeue();
        }
      // An empty queue ends the whole run, signalled by returning true.
      mRepository.commit();
      return true;
      }
    catch(KT.KillPendingException kpe)
      {
      mRepository.commit();
      throw kpe;
      }
    }

  /**
   * Reads up to mMaxSpamSize characters from the input stream, passes the
   * text to the spam adapter, and returns a stream over the rewritten text.
   * The item's stored size is updated to match the rewritten content.
   * The same SpamFuAdapter is passed in for every item of a batch.
   */
  private InputStream checkSpam(
                      BloombaItem item, 
                      InputStream in, 
                      SpamFuAdapter spamfuAdapter) 
    throws IOException, SpamFuException
    {
    // The buffer holds chars, while mMaxSpamSize is compared with the item's byte size in
    // processBatch; reading stops at end of stream or once the buffer is full.
    char[] buf = new char[mMaxSpamSize];
    Reader r = new InputStreamReader(in);
    int length = 0;
    int nRead = 0;
    do
      {
      nRead = r.read(buf, length, mMaxSpamSize - length);
      if(nRead > 0) length += nRead;
      } 
    while(nRead != -1 && length < mMaxSpamSize);
    // Closing the reader also closes the item's stream, so the caller must use the returned stream
    // instead.
    r.close();

    String msg = spamfuAdapter.isSpamAndRewrite(new String(buf, 0, length),"full");
 
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    Writer  w = new OutputStreamWriter(ba);
    w.write(msg); 
    w.flush();
    byte[] result = ba.toByteArray(); 
    // The size becomes the byte length of the rewritten text in the platform default charset, the
    // same charset the reader used.
    item.updateSize(result.length);
    return new ByteArrayInputStream(result);
    }
 

  private boolean duplicatesNeedFlush()
    {
    // Strictly greater, so with the default of 200 the flush starts at the 201st pending
    // duplicate.
    return mDuplicates.size() > mDuplicateCommitFrequency;
    }

  private void processDuplicates(final boolean forceFlush)
    throws KT.KillPendingException
    {
    // Without a forced flush, duplicates keep accumulating across batches until the threshold is
    // passed.
    if(!forceFlush && !duplicatesNeedFlush())
      return;

    // Duplicates are tagged in a separate CHANGETAGS transaction, distinct from the batch
    // transaction that created them.
    mRepository.beginTransaction(TransactionData.CHANGETAGS);

    final Iterator iter = mDuplicates.iterator();
    while ( iter.hasNext() )
      {
      final DuplicateItem item = (DuplicateItem)(iter.next());
      updateDocuments(item.item, item.doc);
      // On a kill the loop stops early, yet the commit and clear below still run, so the list is
      // emptied even if not every duplicate was tagged.
      if( KT.killPending() )
        {
        break;
        }
      }
    mRepository.commit();
    mDuplicates.clear();
    }

  private void itemProcessed( final BloombaItem item,
                              final long docid,
                              final int status)
    {
    // Imported size is accumulated here, as opposed to the size used for the commit limit.
    mMinorDetails[0] += item.getImportedSize();
    ++mMinorDetails[1];
    mCoordinator.notifyMinorStep(mMinorDetails);
    mProcessedItems.add(new ProcessedItem(item, docid, status));
    }

  /**
   * The queue learns of each stored item with its docid and status, only after its batch and any
   * duplicate flush have committed.
   */
  private void notifyItemsProcessed()
    {
    final Iterator iter = mProcessedItems.iterator();
    while ( iter.hasNext() )
      {
      final ProcessedItem item = (ProcessedItem)(iter.next());
      mQueue.itemProcessed( item.item, item.docid, item.status );
      }
    mProcessedItems.clear();
    }

  /**
   * Pairs an item with its already-existing document so tags can be applied after the batch
   * commits.
   */
  private class DuplicateItem
    {
    public BloombaItem item;
    public DocPlusPlus doc;

    public DuplicateItem(final BloombaItem item, final DocPlusPlus doc)
      {
      this.item = item;
      this.doc = doc;
      }

    public void close()
      {
      doc.close();
      }

    }

  /**
   * Holds what the queue must be told about one stored item: status 0 for a new document or 1 for
   * a duplicate.
   */
  private class ProcessedItem
    {
    public BloombaItem item;
    public int status;
    public long docid = Long.MIN_VALUE;

    public ProcessedItem(final BloombaItem item, final long docid, final int status)
      {
      this.item   = item;
      this.status = status;
      this.docid = docid;
      }

    }

 /*
  * Applies the tag strategy to the document and closes it.
  */
 private void updateDocuments(final BloombaItem item, final DocPlusPlus doc)
    {
    mTagStrategy.applyTags(item, doc, mFilter);
    // New documents are closed here during the batch, while duplicates are closed only when
    // processDuplicates reaches them.
    doc.close();
    }

  /**
   * True only when the repository has no open transaction, meaning every beginTransaction was
   * matched by a commit.
   */
  protected boolean cleanFinish()
    {
    return mRepository.getTransactionMode() == TransactionData.NOTRANSACTION;
    }
  }
