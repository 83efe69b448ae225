/*
 * Holds one lexical token: its Parser type code, keyword index, start line and column, and its
 * text in a char buffer. Only the first count slots of that buffer are valid.
 */
package st.ata.mc.search.query;

class Token
{
  protected int type;
  public int kw;
  protected int count;
  protected char [] chars;
  public int lineno;
  public int colno;
  
  public Token(Token w)
  {
    type = w.type;
    kw = w.kw;
    lineno = w.lineno;
    colno = w.colno;
    // The copy gets a buffer of exactly count chars, so later writes to w's buffer leave it
    // unchanged.
    chars = new char [w.count];
    System.arraycopy(w.chars, 0, chars, 0, w.count);
    count = w.count;
  }
  
  public Token()
  {
    type = -1;
    kw = -1;
    lineno = -1;
    colno = -1;
    chars = new char [100];
    count = 0;
  }
  
  public void copyFrom(Token w)
  {
    type = w.type;
    kw = w.kw;
    count = w.count;
    lineno = w.lineno;
    colno = w.colno;
    // Reuses the existing buffer when it is large enough and allocates only when count exceeds it.
    if (chars.length < count) chars = new char [count];
    System.arraycopy(w.chars, 0, chars, 0, count);
  }
  
  public int getType()
  {
    return type;
  }
  
  public String getTerm()
  {
    return new String(chars, 0, count);
  }
  
  static Token getAMPToken()
  {
    Token t = new Token();
    t.type = Parser.AMP;
    t.kw = -1;
    t.lineno = 1;
    t.colno = 1;
    t.chars = new char [] {'&'};
    t.count = 1;
    return t;
  }
}
