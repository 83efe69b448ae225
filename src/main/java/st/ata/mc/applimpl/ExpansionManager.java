package st.ata.mc.applimpl;

import st.ata.mc.index.Index;
import st.ata.mc.index.PostingStream;

/**
* Transforms a non-expanded PostingStream into an expanded one.
*
*/
public interface ExpansionManager
{
    /**
     * Returns a stream of the given documents with recurrence instances added.
     */
    public PostingStream compile(PostingStream docs, Index index)
      throws InterruptedException;

/**
 * Given a docid <code>long</code> returns a string representation of it.
 * If <code>docid</code> is a regular docid it is converted directly into
 * a string, otherwise a string is generated that represents the docid
 * invariantly. The string is guaranteed to be unique across calls to
 * <code>docidToString</code>.
*
*/
  public String docidToString(long docid);
}
