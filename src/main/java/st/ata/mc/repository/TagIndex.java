/*
 * Returns a PostingStream of docids for one tag id or several.
 */
package st.ata.mc.repository;

import st.ata.mc.index.PostingStream;

public interface TagIndex {
  public PostingStream getDocids(int tagid);
  public PostingStream getDocids(int[] tagids);
}
