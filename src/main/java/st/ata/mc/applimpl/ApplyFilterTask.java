/*
 * Runs a filter over each document id in a posting stream, changing tags inside repository
 * transactions, and reports progress to a ProtocolProgressListener. run is the thread body: it
 * reports a major step sized by mTotalCount, calls applyFilter and closes the stream. It then
 * reports cancelled or done. Failures are reported as fatal and rethrown as MailClientException.
 * applyUndoableFilter walks the stream the same way but records each document's tag additions and
 * removals, so setTotalCount must be called first. cancel clears mTaskContinue, which both loops
 * check after each document.
 */
package st.ata.mc.applimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.MailClientException;
import st.ata.mc.filter.Filter;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.X;

/**
 *	Applies a filter to the documents of a posting stream,
 *	as a cancellable task.
 **/
public class ApplyFilterTask extends Thread implements CancelListener
{
   private static final Logger LOGGER = Logger.getLogger(ApplyFilterTask.class
         .getName());
   /**
    * Unless singleTransaction is set, the open transaction is committed and a new one begun every
    * 200 documents; progress is reported every 100.
    */
   private static final int TRANS_MAX_DOC_COUNT = 200;
   private static final int MINOR_UPDATE_INTERVAL = 100;

   private final Repository mRepository;
   private final ProtocolProgressListener mPPL;
   private boolean mTaskContinue = true;
   private Thread mThread;
   private final Filter mFilter;
   private final PostingStream mPS;
   /**
    * -1 until setTotalCount; run passes it as the maximum of its progress range.
    */
   private int mTotalCount = -1;

   ApplyFilterTask(Repository repository, ProtocolProgressListener ppl,
         Filter filter, PostingStream ps)
   {
      mRepository = repository;
      mPPL = ppl;
      mFilter = filter;
      mPS = ps;
   }

   void setTotalCount(int totalCount)
   {
      mTotalCount = totalCount;
   }

   public void run()
   {
      // Cancelling before the thread starts makes run return here without reporting done or
      // cancelled.
      mThread = Thread.currentThread();
      if(!mTaskContinue) {
        return;
      }
      LOGGER.info("Running ApplyFilterTask");
      try {
         mPPL.reportMajorStep("Applying Rules ", 1, new String[] { "Messages" },
               new int [] { 0}, new int[] { mTotalCount});
         applyFilter(false);
         mPS.close();
      }
      catch(MailClientException mce) {
         LOGGER.log(Level.SEVERE, "Error running ApplyFilterTask", mce);
         mPPL.reportFatalError(mce);
         // After a failure, neither done nor cancelled is reported; the exception ends the thread.
         throw mce;
      }
      catch(Throwable t) {
         LOGGER.log(Level.SEVERE, "Error running ApplyFilterTask", t);
         mPPL.reportFatalError(t);
         throw new MailClientException(0,
               "Error running ApplyFilterTask", t);
      }

      if(!mTaskContinue) {
        mPPL.cancelled();
      } else {
        mPPL.done();
      }
   }

   /**
    *  Applies the filter to all listed documents.
    **/
   void applyFilter(boolean singleTransaction)
   {
      long start = System.currentTimeMillis();
      int[] vals = new int[1];
      int count = 0;
      vals[0] = count;
      mPPL.reportMinorStep(vals);
      // One transaction is open before the loop. The commit after the loop closes the last one,
      // also when the loop breaks on cancel.
      mRepository.beginTransaction(TransactionData.CHANGETAGS);
      while(!mPS.isEmpty()) {
        long docid = mPS.get();
        DocPlusPlus dp;
        try {
          dp = mRepository.makeDocPlus(docid, false);
        }
        catch (UnknownDocumentException e) {
          throw e.throwMCEShutdown();
        }
        mFilter.apply(dp);
        count++;
        vals[0] = count;
        // With 450 documents, minor steps go out at 0, 100, 200, 300 and 400, and again at 450
        // after the loop. Commits happen at 200, at 400 and at the end.
        if(count % MINOR_UPDATE_INTERVAL == 0) {
          mPPL.reportMinorStep(vals);
        }
        if(count % TRANS_MAX_DOC_COUNT == 0
              && !singleTransaction) {
          mRepository.commit();
          mRepository.beginTransaction(TransactionData.CHANGETAGS);
        }
        // Cancellation is checked after the current document is filtered and counted, so that
        // document's changes are committed; the stream is not advanced.
        if(!mTaskContinue) {
          break;
        }
        mPS.next();
      }
      mRepository.commit();
      mPPL.reportMajorStep("Applied filter to " + count + " documents");
      mPPL.reportMinorStep(vals);
      LOGGER.info("Applied filter to " + count + " documents in " +
                  (System.currentTimeMillis() - start) + "ms");
   }

   /**
    *  Applies a given (undoable) filter.
    *  The result holds the undo-redo differences.
    **/
   AList applyUndoableFilter(boolean singleTransaction)
   {
      assert mTotalCount >= 0 : "count:" + mTotalCount;
      long start = System.currentTimeMillis();
      int[] vals = new int[1];
      int count = 0;
      vals[0] = count;
      mPPL.reportMinorStep(vals);
      mRepository.beginTransaction(TransactionData.CHANGETAGS);
      // One slot per document, indexed by its position in the stream, so the stream must hold
      // exactly mTotalCount documents, as the assertion after the loop checks.
      String[][] additions = new String[mTotalCount][];
      String[][] removals = new String[mTotalCount][];
      while(!mPS.isEmpty()) {
        long docid = mPS.get();
        DocPlusPlus dp;
        try {
          dp = mRepository.makeDocPlus(docid, false);
        }
        catch (UnknownDocumentException e) {
          throw e.throwMCEShutdown();
        }
        // Tags are read before and after the filter, and their difference is stored in slot count
        // of the two arrays.
        String[] oldTags = dp.getTags();
        mFilter.apply(dp);
        String[] newTags = dp.getTags();
        UndoRedo.findDifference(oldTags, newTags, additions, removals,
                                count);
        count++;
        vals[0] = count;
        if(count % MINOR_UPDATE_INTERVAL == 0) {
          mPPL.reportMinorStep(vals);
        }
        if(count % TRANS_MAX_DOC_COUNT == 0 && !singleTransaction) {
          mRepository.commit();
          mRepository.beginTransaction(TransactionData.CHANGETAGS);
        }
        if(!mTaskContinue) {
          X.noimpl();
          break;
        }
        mPS.next();
      }
      assert mTotalCount == count : "totalCount:" + mTotalCount +
            " count:" + count;
      mRepository.commit();
      mPPL.reportMajorStep("Applied filter to " + count + " documents");
      mPPL.reportMinorStep(vals);
      LOGGER.info("Applied filter to " + count + " documents in " +
                  (System.currentTimeMillis() - start) + "ms");
      // additions and removals are parallel arrays: entry i holds the tags added to and removed
      // from the i-th document of the stream.
      AList result = new HashtableAList();
      result.putStringArrayArray("additions", additions);
      result.putStringArrayArray("removals", removals);
      return result;
   }


   /**
    * Only the flag is cleared; a running loop stops after finishing the document it is on.
    */
   public void cancel()
   {
     mTaskContinue = false;
     if(mThread != Thread.currentThread()) {
       // The running thread is not interrupted.
     }
   }

}
