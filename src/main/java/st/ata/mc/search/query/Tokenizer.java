/*
 * Splits query text into tokens and stores each one in its own inherited Token fields, so the
 * parser can read the lexer as the current token. One character of lookahead lives in mC: read
 * advances it and keeps the line and column counts. next consumes from mC and leaves the delimiter
 * that ended a word for the following call. Keyword lookups go to mKeywords, which is static and
 * shared by every Tokenizer and by Parser.
 */
package st.ata.mc.search.query;

import java.io.IOException;
import java.io.Reader;

import st.ata.mc.error.FileReadException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.AList;
import st.ata.util.X;

public class Tokenizer extends Token
{
  private final Reader mReader;
  private int mLineNo;
  private int mColNo;
  private int mC;
  
  /**
   * Built with null selectors on first construction unless setExtendedSelectors ran earlier;
   * replacing it affects every later lookup.
   */
  static KeywordExtendedRecognizer mKeywords = null;
  
  public static void setExtendedSelectors(AList [] selectors)
  {
    mKeywords = new KeywordExtendedRecognizer(selectors);
    mKeywords.zCheck();
  }
  
  public Tokenizer(Reader r)
  {
    if (mKeywords == null)
      setExtendedSelectors(null);
    
    mReader = r;
    mLineNo = 1;
    mColNo = 1;
    mC = read();
  }
  
  private final int read()
  {
    int c;
    try
    {
      c = mReader.read();
    }
    catch (IOException e)
    {
      // Wrapped in an unchecked exception, since read declares none.
      throw new FileReadException(0, e);
    }
    // A newline starts a new line at column 1; any other value, including end of input, advances
    // the column.
    if (c == '\n')
    {
      mLineNo++;
      mColNo = 1;
    }
    else
      mColNo++;
    mC = c;
    return c;
  }
  
  public int next() throws QuerySyntaxErrorException
  {
    kw = -1;
    count = 0;
    int c = mC;
   
    while ((c != -1) && (Character.isWhitespace((char) c)))
      c = read();
    
    lineno = mLineNo;
    // mColNo already counts the current character, so the token starts one column back. For input
    // "ab", the constructor reads 'a' and sets mColNo to 2, so colno is 1.
    colno = mColNo - 1;
    
    if (c == -1)
      return type = Parser.DONE;
    
    // Every token's text starts with its first character; quoted words drop it again below.
    insert(c);
        
    switch (c)
    {
    case '(':
      read();
      return type = Parser.OPAREN;
    case ')':
      read();
      return type = Parser.CPAREN;
    case ':': 
      read();
      return type = Parser.COLON;
    case '|': 
      read();
      // || and && each form a single token with count 2.
      if (mC == '|')
      {
        insert(c);
        read();
      }
      return type = Parser.BAR;
    case '&': 
      read();
      if (mC == '&')
      {
        insert(c);
        read();
      }
      return type = Parser.AMP;
    case '-':
      read();
      return type = Parser.DASH;
    case '*':
      return doWord();
    case '"':
      // Discards the opening quote so the text holds only what lies between the quotes; a quoted
      // word cannot span lines.
      count = 0;
      while (((c = read()) != '\"') && (c != '\n') && (c != -1))
        insert(c);
      
      if (c != '\"')
      {
        count++;
        syntaxError("Unterminated quoted word (a \" must be matched by another \" on the same input line).");
      }
      kw = findKeyword(chars, count);
      read();
      return type = Parser.WORDQUOTED;
    default:
      if ((Character.isDefined((char) c)) && (! Character.isISOControl((char) c)))
        return doWord();
      else
      {
        syntaxError(new StringBuffer().append("Illegal character (").append(c).append(") found in input.").toString());
        return type = Parser.DONE;
      }
    }
  }
  
  /**
   * Reads the rest of a word whose first character is already in the buffer. Only end of input,
   * whitespace, | : " ( ), and undefined or control characters end it, so - and & inside a word,
   * as in a-b, stay part of it.
   */
  private int doWord()
    throws QuerySyntaxErrorException
  {
    while (true)
    {
      int c = read();
      if ((c == -1) || (c == '|') || (c == ':') || (c == '\"') || (c == '(') || (c == ')') ||
          (Character.isWhitespace((char)c)) ||
          (! Character.isDefined((char)c)) || (Character.isISOControl((char)c)))
        break;
      insert(c);
    }
    boolean andOnly = false;
    boolean orOnly = false;
    // A word that reads exactly "and" or "or", in any case, becomes the & or | operator.
    if ((count == 3) || (count == 2))
    {
      String s = new String(chars, 0, count);
      if ((count == 3) && (s.equalsIgnoreCase("and")) )
        andOnly = true;
      else if ((count == 2) && (s.equalsIgnoreCase("or")) )
        orOnly = true;
    }

    boolean hasWildChar = false;
    for (int i = 0; i< count; i++)
      if (chars[i] == '*')
      {
        hasWildChar = true;
        break;
      }

    // Only plain words get a keyword index; wildcard words keep kw at -1.
    if (hasWildChar)
      type = Parser.WORDEXPAND;
    else if (andOnly)
      type = Parser.AMP;
    else if (orOnly)
      type = Parser.BAR;
    else
    {
      kw = findKeyword(chars, count);
      type = Parser.WORDSIMPLE;
    }
    return type;
  }
  
  private void syntaxError(String msg) 
    throws QuerySyntaxErrorException
  {
    QuerySyntaxErrorException e = new QuerySyntaxErrorException(msg, lineno, colno, count);
    X.popTrace(e, 1);
    throw e;
  }
  
  /**
   * Doubles the buffer on overflow and retries; the 101st character in a 100-slot buffer moves it
   * to 200 slots.
   */
  private void insert(int c)
  {
    while (true)
    {
      try
      {
        chars[count] = (char) c;
        count++;
        return;
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        char [] tmp = new char [2*chars.length];
        System.arraycopy(chars, 0, tmp, 0, chars.length);
        chars = tmp;
      }
    }
  }
  
  /**
   * Returns the keyword table's index for the text; Parser treats only values above -1 as known
   * keywords.
   */
  public static int findKeyword(char [] chars, int count)
  {
    return mKeywords.find(chars, count);
  }
  
  public static int findKeyword(String s)
  {
    return mKeywords.find(s.toCharArray(), s.length());
  }
}
