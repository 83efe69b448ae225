/*
 * Builds a Query tree from the nested Object arrays that SXParser returns, for example ["not",
 * ["word", "dog"]]. The first element of each array names a grammar entry, matched regardless of
 * case. That entry's kind decides how the remaining elements are read, and doIt recurses into
 * sub-expressions. An upper-case first letter in the keyword, as in "AND", sets zDebug on the node
 * built from it.
 */
package st.ata.mc.search.query;

import st.ata.util.SXParser;

public class Parser2
{
  /**
   * One grammar row: keyword, Query tag, kind ('l' list, '2' two lists, 's' one subquery, 'w' word
   * text, 'd' date number), and the array length required including the keyword, or -1 for any
   * length.
   */
  private static class G
  {
    String keyword;
    int tag;
    byte grammar;
    byte expectedLen;
    
    public G(String kw, int t, char g, int l)
    {
      keyword = kw;
      tag = t;
      grammar = (byte)g;
      expectedLen = (byte)l;
    }
  }
  
  /**
   * The -abs and -rel date entries share tags and differ only in the keyword suffix, which picks
   * the date class.
   */
  private static G [] grammar =
    {
      new G("and", Query.AND, 'l', -1),
      new G("andnot", Query.ANDNOT, '2', 3),
      new G("not", Query.NOT, 's', 2),
      new G("or", Query.OR, 'l', -1),
      new G("after-abs", Query.AFTER, 'd', 2),
      new G("after-rel", Query.AFTER, 'd', 2),
      new G("before-abs", Query.BEFORE, 'd', 2),
      new G("before-rel", Query.BEFORE, 'd', 2),
      new G("body", Query.SELBODY, 's', 2),
      new G("folder", Query.SELFOLDER, 's', 2),
      new G("from", Query.SELFROM, 's', 2),
      new G("person", Query.SELPERSON, 's', 2),
      new G("subject", Query.SELSUBJECT, 's', 2),
      new G("tag", Query.SELTAG, 's', 2),
      new G("to-cc", Query.SELTOCC, 's', 2),
      new G("expand", Query.WORDEXPAND, 'w', 2),
      new G("word", Query.WORDSIMPLE, 'w', 2),
      new G("quoted", Query.WORDQUOTED, 'w', 2),
    };
  
  public static Query doIt(String s)
  {
    Object x = new SXParser().parse(s);
    return doIt(x);
  }

  /**
   * Throws RuntimeException for an unknown keyword, a wrong element count or an unknown kind.
   */
  public static Query doIt(Object x)
  {
    Query result = null;
    Object [] n = (Object []) x;
    String s = (String) n[0];
    int i;
    // Linear search; i ends at grammar.length when nothing matches.
    for (i = 0; (i < grammar.length) && (!s.equalsIgnoreCase(grammar[i].keyword)); i++);
    if (i == grammar.length) throw new RuntimeException();
    if (grammar[i].expectedLen > 0)
      if (n.length != grammar[i].expectedLen) throw new RuntimeException();
    boolean debug = Character.isUpperCase(s.charAt(0));
    switch (grammar[i].grammar)
    {
    case 's':
      result = new UnaryQuery(grammar[i].tag, doIt(n[1]), 1, i, 0);
      break;
    case 'w':
      result = new WordQuery(grammar[i].tag, (String) n[1], 1, i, 0);
      result.zCheck();
      break;
    case 'l':
      Query [] v = new Query [n.length - 1];
      // ["or", a, b, c] yields a three-element subquery array.
      for (int j = 1; j < n.length; j++) v[j - 1] = doIt(n[j]);
      result = new CompoundQuery(grammar[i].tag, v, 1, i, 0);
      break;
    case 'd':
      // Non-numeric text throws NumberFormatException.
      long d = Long.parseLong((String)n[1]);
      if (grammar[i].keyword.endsWith("abs"))
        result = new AbsoluteDateQuery(grammar[i].tag, d, 1, i, 0, "");
      else
        result = new RelativeDateQuery(grammar[i].tag, d, 1, i, 0, "");
      break;
    case '2':
      // The andnot form carries two arrays of sub-expressions, at n[1] and n[2].
      Object [] n1 = (Object []) n[1];
      Query [] l1 = new Query [n1.length];
      for (int j = 0; j < n1.length; j++) l1[j] = doIt(n1[j]);
      Object [] n2 = (Object []) n[2];
      Query [] l2 = new Query [n2.length];
      for (int j = 0; j < n2.length; j++) l2[j] = doIt(n2[j]);
      result = new TwoListQuery(l1, l2, 1, i, 0);
      break;
    default: throw new RuntimeException();
    }
    
    result.zDebug = debug;
    
    return result;
  }

}
