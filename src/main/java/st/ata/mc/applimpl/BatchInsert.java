/*
 * Imports a batch of items into the repository, then applies tag changes to the resulting
 * documents in a second pass. processBatch runs all items inside one repository transaction,
 * setting mOldDocID before each item is handed to processSingleItem. insertDoc reads mOldDocID,
 * either creating a new document or updating the old one in place, and records each result in
 * itemMap. itemProcessed then overwrites the recorded status. Once the batch has committed or
 * failed, modifyTagsForAllDocuments reads itemMap in its own CHANGETAGS transaction, marking
 * replaced documents extinct and applying the tag strategy.
 */
package st.ata.mc.applimpl;

import java.util.HashMap;
import java.util.Iterator;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.error.MailClientException;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.util.KT;

public class BatchInsert extends AbstractInsert {
  private  static final int DEFAULT_COMMIT_FREQUENCY = 100;
  private int mCommitFrequency = DEFAULT_COMMIT_FREQUENCY;

  private static final int DEFAULT_COMMIT_SIZE_BYTES = 1024000;
  private int mCommitSizeBytes = DEFAULT_COMMIT_SIZE_BYTES;

  private int mTotalDuplicates = 0;
  
  private static final int DUP_COUNT_MAX = Integer.getInteger(
                                           "dupCountMax", 200).intValue();
  /**
   * Keys are BloombaItems; values are the old docid string to update, or null for a new document.
   * HashMap order decides the processing order.
   */
  private final HashMap mItems;
  private final Save.BloombaItemProcessed mBip;
  /**
   * Per-item state shared by processBatch and insertDoc; it holds the value for the item currently
   * being processed.
   */
  private String mOldDocID;
  /**
   * Maps each item to its ProcessedDocument. insertDoc fills it, itemProcessed updates the status,
   * and modifyTagsForAllDocuments reads it.
   */
  private HashMap itemMap = new HashMap();

  public static BatchInsert create(HashMap items,
                                   Object transactionSaga,
                                   Object transactionType,
                                   TagStrategy tagStrategy,
                                   long afterTime,
                                   Filter filter,
                                   Repository repository,
                                   KillableCoordinator coordinator,
                                   Save.BloombaItemProcessed bip) {
    return new BatchInsert(items, transactionSaga, transactionType,
                           tagStrategy, afterTime, filter,
                           repository, coordinator, bip);
  }
  public  BatchInsert( HashMap items,
                                   Object transactionSaga,
                                   Object transactionType,
                                   TagStrategy tagStrategy,
                                   long afterTime,
                                   Filter filter,
                                   Repository repository,
                                   KillableCoordinator coordinator,
                                   Save.BloombaItemProcessed bip) {
    super(transactionSaga, transactionType, tagStrategy,
    		filter, repository, afterTime, coordinator);
    mItems = items;
    mBip = bip;
  }

  protected void doAction() throws KT.KillPendingException {
	
    super.doAction();
    
    
  }

  /**
   * Returns false at the first item that fails, after committing the work done so far. Kill and
   * runtime exceptions also commit before they are rethrown.
   */
  protected boolean processBatch() throws KT.KillPendingException {
	 
	KT kt = KT.currentKTThread();
	try {
	  mRepository.beginTransaction(mTransactionType);

	  Iterator it = mItems.keySet().iterator();
	  while (it.hasNext()) {
		  BloombaItem item = (BloombaItem) it.next();
		  // This must be set before processSingleItem, because insertDoc reads it to choose
		  // between creating and updating.
		  mOldDocID = (String) mItems.get(item);
		  boolean itemStatus = super.processSingleItem(item, kt);
		  if (itemStatus == false) { mRepository.commit(); return itemStatus;}
	  }
	  mRepository.commit();
     return true;
	}catch (KT.KillPendingException kpe) {
		mRepository.commit();
		throw kpe;
	} catch(RuntimeException rte) {
		mRepository.commit();
		throw rte;
	} finally {
      
	  // Runs on every exit path, after the batch transaction has been committed, so tags are also
	  // changed for items processed before a failure.
	  modifyTagsForAllDocuments();
	}
  }
  
  /**
   * Expects insertDoc to have already recorded the item in itemMap; otherwise pd is null. The
   * docid reported is whatever mBip.mDocID holds for the item.
   */
  protected void itemProcessed(BloombaItem item, int status) {
	  mCoordinator.reportSaveDocID(String.valueOf(status), (String)mBip.mDocID.get(item));
	  ProcessedDocument pd = (ProcessedDocument)itemMap.get(item);
	  pd.mStatus = status;
  }

  protected void notifyItemsProcessed() {
    mBip.mAllItemProcessed = true;
  }
  
  /**
   * With no old docid, the status comes from getStatus and the old id is stored as -1, so no
   * extinct marking follows. With an old docid, status 2 is recorded until itemProcessed
   * overwrites it.
   */
  protected int insertDoc(BloombaItem item) {
	  if (mOldDocID == null) {
	  DocPlusPlus document =  super.createNewDoc(item);
	  int status = super.getStatus(item, document);
	  itemMap.put(item, new ProcessedDocument(document, -1L, status));
	  return status;
	  }
	  DocPlusPlus document;
	  // A non-numeric docid such as "abc" ends the item with a MailClientException.
	  long odid = parseDocid(mOldDocID);
	  try  {
		  document = mRepository.updateDocument(
		          item.getContents(), item.getSize(), odid);
	  } catch (UnknownDocumentException e) {
		  // An old docid the repository does not know is turned into the exception from
		  // throwMCEShutdown.
		  throw e.throwMCEShutdown();
	  }
	  itemMap.put(item, new ProcessedDocument(document,odid, 2));
	  if (document == null) {		  
		  // 2 is the value BloombaItemQueueListener names STATUS_SKIPPED.
		  return 2;
	  }
	  updateNewDocTags(document);
	  // Stores the resulting docid, which may differ from the old one, so that itemProcessed
	  // reports it.
	  mBip.mDocID.put(item, String.valueOf(document.getDocid()));
	  return 0;	  	  
  }
  /**
   * A new document keeps $F_Deleted until updateOldDocTags removes it, once the old document has
   * been tagged extinct.
   */
  private void updateNewDocTags(DocPlusPlus doc){
	  doc.removeTags(new String[]{"extinct"});
	     if (doc.isNew()) {
	     
	       doc.addTags(new String[] {"$F_Deleted"});
	     }
	   }
	protected void updateDocuments(BloombaItem item, DocPlusPlus document) {
		
	}

  /**
   * Stops early when a kill is pending but still commits the tags already changed.
   */
  protected void modifyTagsForAllDocuments() {
	  try {
		  mRepository.beginTransaction(TransactionData.CHANGETAGS);
		  Iterator it = itemMap.keySet().iterator();
		  while (it.hasNext()) {
		      BloombaItem item = (BloombaItem)it.next();
		      ProcessedDocument pd = (ProcessedDocument)itemMap.get(item);
		
		
		      if (pd.mOldDocID != -1) {
		    	  updateOldDocTags(pd.mDoc, pd.mOldDocID);
		      }
		      // Status 2 covers updates that yielded no document, so modifyTags is never given a
		      // null document from that path.
		      if (pd.mStatus != 2) {
      		    modifyTags(item, pd.mDoc);
		      }
           if (KT.killPending()) {
             break;
           }
		  }
	  
		  mRepository.commit();
	  } catch (RuntimeException e) {
		 mRepository.commit();
		  throw e;
	  }
  }
  
  private void updateOldDocTags(DocPlusPlus doc, long odid){
	  // Only when the update produced no document or a different docid is the old document marked extinct.
	  if (doc == null || doc.getDocid() != odid) {
		  mRepository.addTags(odid, new String[]{"extinct"});
		      if (doc != null && doc.isNew()) {
		        doc.removeTags(new String[] {"$F_Deleted"});
		      }
		    }

	  }

  /**
   * Closes the document after applying tags, so it must not be used afterwards.
   */
  protected void modifyTags(BloombaItem item,
                                   DocPlusPlus document) {
    mTagStrategy.applyTags(item, document, mFilter);
    document.close();
  }
  
  private long parseDocid(String docid) {
      try {
        return Long.parseLong(docid);
      } catch (NumberFormatException e) {
      	throw new MailClientException(0, e);
      }

  }
  /**
   * An mOldDocID of -1 means the item created a new document rather than updating one.
   */
  private static class ProcessedDocument{
		  public int mStatus;
		  public DocPlusPlus mDoc;
		  public long mOldDocID = -1;
		  public ProcessedDocument(DocPlusPlus doc, long oldDocId, 
		                               int status) {
			  mDoc = doc;
			  mStatus = status;
			  mOldDocID = oldDocId;
			  }

}
  
}
