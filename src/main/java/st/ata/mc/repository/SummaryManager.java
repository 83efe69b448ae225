/*
 * Adds summary and tag operations to ResourceManager's begin, prepare, commit, abort and restart
 * cycle: summary reads by one key or a key array, registration of a new DocPlus, tag changes given
 * as integer tag ids over keys, and a SummaryRec array from getCurrentTransactionRecs.
 */
package st.ata.mc.repository;

import st.ata.mc.summarymgr.SummaryRec;
import st.ata.util.AList;
import st.ata.util.Text;

public interface SummaryManager extends ResourceManager {
  public AList getSummary(long key) throws UnknownDocumentException;

  public SummaryRec getSummaryRec(long key) throws UnknownDocumentException;

  public AList[] getRawSummaryFormats();

  public Text getRawSummary(long key);

  public Text[] getRawSummary(long[] key, int searchType, int fids);

  public byte[] getBulkSummary(long[] key);

  public void newDocument(DocPlus dp);

  public void modifyTags(long[] key, int[] addTags, int[] removeTags) throws UnknownDocumentException;

  public void modifyTags(long[] keys, int[] addTags, int[] removeTags, boolean[][][] visitRec) throws UnknownDocumentException;

  public String[] initialTags(long key) throws UnknownDocumentException;

  public int[] getTags(long key) throws UnknownDocumentException;

  public SummaryRec[] getCurrentTransactionRecs();
}
