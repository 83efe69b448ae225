/*
 * Declares the operations a repository offers: transactions begun with an untyped mode object and
 * ended by commit or abort, creating and updating documents from streams, tag lookups and changes
 * by name or id over document keys, index access, summary reads, address completion and personal
 * address records, purging and maintenance with progress reporting, and transactional or atomic
 * named files. A failure to find a document surfaces as UnknownDocumentException, whose message
 * names the docid.
 */
package st.ata.mc.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import st.ata.mc.appl.AddressUpdateException;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.AList;
import st.ata.util.Text;

public interface Repository {
  public void beginTransaction(Object mode);
  public Object getTransactionMode();
  public void commit();
  public int getCurrVid();
  public void abort();
  public DocPlusPlus updateDocument(InputStream doc, int flags, long nextDocid) throws UnknownDocumentException;
  public DocPlusPlus newDocument(InputStream doc, String uri, String path, int flags, String addr1, String addr2, long mdate);
  public DocPlusPlus makeDocPlus(long nextDocid, boolean softlink) throws UnknownDocumentException;
  public void savePartAs(long docid, int[] partids, String filename);
  public String[] getAllTags();
  public String[] getTagList();
  public String[] findTagNames(String prefix, boolean substringFlag);
  public int[] findTagIds(String prefix, boolean substringFlag);
  public String[] getTagStrings(int[] tagids);
  public String[] getTags(long key) throws UnknownDocumentException;
  public int getTagId(String name);
  public void addTag(long[] keys, String tag);
  public void addTags(long key, String[] tags);
  public void removeTag(long[] keys, String tag);
  public void removeTags(long key, String[] tags);
  public void modifyTags(long[] keys, String[] addTags, String[] removeTags);
  public void modifyTags(long[] keys, String[] addTags, String[] removeTags, Object[] iparms);
  public void modifyTags0(long[] keys, String[] addTags, String[] removeTags, Object[] iparms);
  public Index getIndexFor(long docid) throws InterruptedException;
  public IndexIterator getIndexes() throws InterruptedException;
  /**
   * The IndexPairIterator returned here is the same type releaseIndexWatcher takes, which pairs
   * the two calls.
   */
  public IndexPairIterator getIndexWatcher() throws InterruptedException;
  public void releaseIndexWatcher(IndexPairIterator handle);
  public AList getPart(long nextDocid, int[] fids);
  public InputStream getAsInputStream(long nextDocid);
  /**
   * Both summary reads declare UnknownDocumentException, while the getRawSummary forms do not.
   */
  public AList getSummary(long nextDocid) throws UnknownDocumentException;
  public SummaryRec getSummaryRec(long nextDocid) throws UnknownDocumentException;
  public AList[] getRawSummaryFormats();
  public Text getRawSummary(long nextDocid);
  /**
   * Batch form of getRawSummary: several keys plus a search type and a single int fids, unlike
   * getPart, which takes an array of field ids.
   */
  public Text[] getRawSummary(long[] keys, int searchType, int fids);
  public byte[] getBulkSummary(long[] keys);
  public String[] guessAddress(String addr, String[] dest, int count);
  public void noteAddressCompletion(String addr, String[] dest, String dest1);
  public void noteAddressUsed(String addr, long nextDocid);
  public AList getPersonalAddress(String addr);
  public void updatePersonalAddress(String addr, AList alist) throws AddressUpdateException;
  public void removeAddress(String addr);
  public void renameTags(String[] oldNames, String[] newNames);
  public void deleteTags(String[] names);
  public void close();
  public void maintenance(ProtocolProgressListener monitor);
  public long[] purge(long[] keys, ProtocolProgressListener monitor, Object[] iparms);
  public String[] getMeList();
  /**
   * Takes addresses with a boolean array beside them, while getMeList returns only the addresses.
   */
  public void setMeList(String[] addr, boolean[]  useit);
  public Properties getProperties(long nextDocid);
  /**
   * Named files under a resource come in two kinds, transactional and atomic; the atomic read
   * hands the content to a FileProcessor and returns that Object rather than a stream.
   */
  public OutputStream createTransactionalFile(String resource, String filename) throws IOException;
  public OutputStream createAtomicFile(String resource, String filename) throws IOException;
  public java.io.InputStream openTransactionalFile(String resource, String filename) throws IOException;
  public Object readAtomicFile(String resource, String filename, FileProcessor processor);
  public void registerFixupCallback(FixupCallback callback);
  public long[] getDocids(String name, FilterTokenListener listener);
}
