/*
 * Holds a date bound given as an offset back from the current time. getDate subtracts mDelta from
 * System.currentTimeMillis on each call, so the bound moves as time passes. Only AFTER and BEFORE
 * tags are accepted.
 */
package st.ata.mc.search.query;

import st.ata.util.X;

public class RelativeDateQuery extends DateQuery
{
  final long mDelta;

  public RelativeDateQuery(int tag, long delta,
                           int lineno, int colno, int count, String text)
  {
    super(tag, lineno, colno, count, text);
    X.checkargs(((tag == Query.AFTER) || (tag == Query.BEFORE)));
    mDelta = delta;
  }

  public long getDate()
  {
    // With mDelta 86400000, the result is 24 hours before the moment of the call.
    return System.currentTimeMillis() - mDelta;
  }

  public boolean equals(Object object)
  {
    if ((object == null) || (! object.getClass().equals(this.getClass()))) return false;
    RelativeDateQuery other = (RelativeDateQuery) object;
    return (this.mTag == other.mTag) && (this.mDelta == other.mDelta);
  }

  public int hashCode()
  {
    // Folds the 64-bit delta into an int and leaves the tag out, which still gives equal objects
    // equal hashes.
    return (int) (mDelta ^ (mDelta >>> 32));
  }

  public String toString()
  {
    StringBuffer b = new StringBuffer();
    // The upper-case keyword marks zDebug, the same convention Parser2 reads for after-rel and
    // before-rel.
    if (! zDebug)
    {
      b.append((mTag == Query.AFTER) ? "(after" : "(before");
    }
    else
    {
      b.append((mTag == Query.AFTER) ? "(AFTER" : "(BEFORE");
    }
    b.append("-rel ");
    b.append(mDelta);
    b.append(")");
    return b.toString();
  }
}
