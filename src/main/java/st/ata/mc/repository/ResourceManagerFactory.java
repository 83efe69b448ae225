/*
 * Groups three call sets per resource manager: creators that build one from a File or
 * MasterPageFile and, except the index manager, return a long; openers that return the live
 * manager objects; and checkers that examine an existing one and report to a
 * ProtocolProgressListener. The document and index openers also receive TransactionData, and the
 * index opener is wired to a TagMap and a SummaryManager.
 */
package st.ata.mc.repository;

import java.io.File;

import st.ata.mc.appl.ProtocolProgressListener;

public interface ResourceManagerFactory {
  // creators
  public long createAddressManager(File resource);
  public long createDocumentManager(MasterPageFile masterpagefile, int version);
  public void createIndexManager(File resource, int absOffset);
  public long createSummaryManager(MasterPageFile masterpagefile, int version);
  public long createTagManager(File resource, MasterPageFile masterpagefile, int version);
  // openers
  public AddressManager openAddressManager(File resource);
  public DocumentManager openDocumentManager(File resource, MasterPageFile masterpagefile, TransactionData txnData, long pageRootBefore);
  public IndexManager openIndexManager(File resource, TransactionData txnData, TagMap tagMap, SummaryManager summaryMgr);
  public SummaryManager openSummaryManager(MasterPageFile masterPageFile, long k1);
  public TagManager openTagManager(File resource, long k1, MasterPageFile masterPageFile);
  public FileManager openFileResourceManager(File dir);
  // checkers
  public void checkAddressManager(File resource, int absOffset, ProtocolProgressListener monitor);
  public void checkDocumentManager(File resource, long k1, MasterPageFile masterPageFile, ProtocolProgressListener monitor);
  public void checkIndexManager(File resource, int absOffset, ProtocolProgressListener monitor);
  public void checkSummaryManager(File resource, long k1, MasterPageFile masterPageFile, ProtocolProgressListener monitor);
  /**
   * Only the tag checker declares InterruptedException.
   */
  public void checkTagManager(File resource, long k1, int k2, MasterPageFile masterPageFile, ProtocolProgressListener monitor) throws InterruptedException;
}
