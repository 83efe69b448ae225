/*
 * Base of the query tree. Each node carries a tag from FIRSTTAG to LASTTAG, the source position it
 * was parsed at, and a zDebug flag. Subclasses expose their children through subqueryAt and
 * subqueryLength, and zEquals and zCheck use these to walk the tree recursively. The is... helpers
 * classify tags by numeric range, so the order of the constants matters.
 */
package st.ata.mc.search.query;

import java.util.Vector;

/**
 * Abstract class for search queries
 */
public abstract class Query
{
  public static final int AND = 1001;
  public static final int ANDNOT = 1002;
  public static final int NOT = 1003;
  public static final int OR = 1004;
  public static final int AFTER = 1005;
  public static final int BEFORE = 1006;
  public static final int SELBODY = 1007;
  public static final int SELCOLLECTION = 1008;
  public static final int SELDOCTYPE = 1009;
  public static final int SELFOLDER = 1010;
  public static final int SELGENERIC_TAG = 1011;
  public static final int SELGENERIC_TERM = 1012;
  public static final int SELFROM = 1013;
  public static final int SELOBJECTID = 1014;
  public static final int SELSUBJECT = 1015;
  public static final int SELTAG = 1016;
  public static final int SELTOCC = 1017;
  public static final int SELPERSON = 1018;
  public static final int WORDEXPAND = 1019;
  public static final int WORDSIMPLE = 1020;
  public static final int WORDQUOTED = 1021;
  public static final int QZDEBUG = 1022;

  public static final int FIRSTTAG = AND;
  public static final int LASTTAG = QZDEBUG;

  public static final boolean isTerm(int i)
  {
    // Spans the date, selector and word tags, 1005 through 1021.
    return (AFTER <= i) && (i <= WORDQUOTED);
  }

  public static final boolean isTagTerm(int i)
  {
    return (i == SELTAG) || (i == SELFOLDER) || (i == SELGENERIC_TAG) || (i == SELGENERIC_TERM);
  }

  public static final boolean isDate(int i)
  {
    return (i == BEFORE) || (i == AFTER);
  }

  public static final boolean isSelector(int i)
  {
    // Includes SELGENERIC_TAG and SELGENERIC_TERM, which fall between SELBODY and SELPERSON.
    return (SELBODY <= i) && (i <= SELPERSON);
  }

  public static final boolean isWord(int i)
  {
    return (WORDEXPAND <= i) && (i <= WORDQUOTED);
  }

  /**
   * A zero-length array handed to Vector.toArray so that the result has runtime type Query[].
   */
  public static final Query aQArray [] = new Query [0];

  public final int mTag;
  public final int mParseLineno;
  public final int mParseColno;
  public final int mParseCount;
  public boolean zDebug;

  public static Query[] toArray(Vector v)
  {
    return (Query []) v.toArray(aQArray);
  }

  /**
   * Private, so subclasses must use the protected constructor.
   */
  private Query()
  {
    mTag = -1;
    mParseLineno = -1;
    mParseColno = -1;
    mParseCount = -1;
  }

  protected Query(int tag, int lineno, int colno, int count)
  {
    mTag = tag;
    mParseLineno = lineno;
    mParseColno = colno;
    mParseCount = count;
  }

  public abstract Query subqueryAt(int i);
  public abstract int subqueryLength();

  public abstract boolean equals(Object object);
  public abstract int hashCode();

  /**
   * Equality is checked first, and zDebug is then also compared at every level of the tree.
   */
  public boolean zEquals(Object object)
  {
    if (equals(object) && (object instanceof Query))
      return zDebugEquals((Query) object);
    else
      return false;
  }

  private boolean zDebugEquals(Query other)
  {
    boolean result = (this.zDebug == other.zDebug);

    int length = this.subqueryLength();
    // Stops at the first mismatch; other is indexed with this node's subquery count.
    for (int i = 0; (result && (i < length)); i++)
      result &= this.subqueryAt(i).zDebugEquals(other.subqueryAt(i));

    return result;
  }

  /**
   * The base version only recurses into each subquery.
   */
  public void zCheck()
  {
    int length = subqueryLength();
    for (int i = 0; i < length; i++)
    {
      subqueryAt(i).zCheck();
    }
  }
}
