/*
 * Turns query text into a Query tree. Tokenizer hands over one token at a time, and parseQuery
 * compares the token on top of an operator stack with the incoming one through
 * precedenceRelations. It either shifts the incoming token or pops a handle, and processTerm turns
 * each popped token into Query nodes on a second stack. Because processTerm takes its operands
 * from that stack, every operand is reduced before its operator. Two operands that sit side by
 * side get an & inserted between them, and any syntax problem leaves through syntaxError as a
 * QuerySyntaxErrorException carrying the token's position.
 */
package st.ata.mc.search.query;

import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Stack;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.X;

public class Parser 
{
  /*
   * The parser is a stack-based operator-precedence parser.
   */
  
  /*
   * Token codes.
   */
  static final int DONE = -1;
  
  /**
   * Codes DASH through BOUND double as row and column indexes into precedenceRelations, so their
   * values must stay 0 to 9 in table order.
   */
  static final int DASH = 0;
  static final int COLON = 1;
  static final int BAR = 2;
  static final int AMP = 3;
  static final int OPAREN = 4;
  static final int CPAREN = 5;
  static final int WORDSIMPLE = 6;
  static final int WORDQUOTED = 7;
  static final int WORDEXPAND = 8;

  /**
   * BOUND stands for both an empty operator stack and the end of input, since DONE (-1) cannot
   * index the table.
   */
  static final int BOUND = 9;
  
  /*
   * precedence relations
   */
  private static final int LP = -1;
  /**
   * LP and EP shift the incoming token, GP reduces the stack, and NP is a syntax error; EP pairs
   * "(" with ")".
   */
  private static final int EP = 0;
  private static final int GP = 1;
  private static final int NP = -2;
    
  /**
   * The row is the token on top of the operator stack and the column is the incoming one. - binds
   * tightest, then :, then |, then &, and the binary operators group left to right. For example, a
   * & b | c reduces as a & (b | c), and -from:x reduces the - before the :.
   */
  private static final int[][] precedenceRelations =
    {
      {EP, GP, GP, GP, LP, GP, LP, LP, LP, GP},
      {LP, GP, GP, GP, LP, GP, LP, LP, LP, GP},
      {LP, LP, GP, GP, LP, GP, LP, LP, LP, GP},
      {LP, LP, LP, GP, LP, GP, LP, LP, LP, GP},
      {LP, LP, LP, LP, LP, EP, LP, LP, LP, NP},
      {GP, GP, GP, GP, NP, GP, NP, NP, NP, GP},
      {GP, GP, GP, GP, EP, GP, NP, NP, NP, GP},
      {GP, GP, GP, GP, EP, GP, NP, NP, NP, GP},
      {GP, GP, GP, GP, EP, GP, NP, NP, NP, GP},
      {LP, LP, LP, LP, LP, NP, LP, LP, LP, NP},
    };
  
  private static final int precCmp(int a, int b)
  {
    return precedenceRelations[a][b];
  }

  /**
   * Delegates to the one-argument form; normalizer takes no part in the parse.
   */
  public static Query parseQuery(String s, FilterTokenListener normalizer)
    throws QuerySyntaxErrorException
  {
    return parseQuery(s);
  }
  
  public static Query parseQuery(String s) 
    throws QuerySyntaxErrorException
  {
    try
    {
      return parseQuery(new StringReader(s));
    }
    catch (QuerySyntaxErrorException e)
    {
      // Attaches the full query text, while the position fields still come from the token that
      // failed.
      e.setQuery(s);
      throw e;
    }
  }
  
  /**
   * Loops until input is exhausted and the operator stack has drained; returns null for empty or
   * all-whitespace input, otherwise the Query on top of the result stack.
   */
  public static Query parseQuery(Reader r)
    throws QuerySyntaxErrorException
  {
    Tokenizer lexer = new Tokenizer(r);
    // The Tokenizer is itself the current token, so w aliases the lexer and its fields change on
    // every next().
    lexer.next();
    Token w = lexer;
    // prev holds the type of the token last shifted, so input that ends right after an operator or
    // "(" can be rejected.
    int prev = -1;
    
    Stack opstack = new Stack();
    Stack queryStack = new Stack();
    // Non-null while a real token is held back so that a synthetic & can be shifted in front of
    // it.
    Token ampToken = null;
    
    while ((!opstack.empty()) || (w.getType() != DONE))
    {
      int left = (opstack.empty()) ? BOUND : ((Token) opstack.peek()).getType();
      int right = (w.getType() == DONE) ? BOUND : w.getType();
      
      if ((precCmp(left, right) == LP) || (precCmp(left, right) == EP))
      {
        // A copy is pushed because w may be the lexer, whose fields the next read overwrites.
        opstack.push(new Token(w));
        
        if (ampToken == null)
        {
          lexer.next();
        
          // Catches input such as "a |" or "(" that ends with nothing after the operator.
          if ((lexer.getType() == DONE) &&
              ((prev == DASH) ||
               (prev == COLON) ||
               (prev == BAR) ||
               (prev == AMP) ||
               (prev == OPAREN)))
            syntaxError(lexer, "Missing right side operand");
          
          w = lexer;
          // An operand or ")" followed by an operand, "(" or "-" means two terms sit side by side,
          // so an & is inserted: "cat dog" becomes cat & dog and "a -b" becomes a & -b. The lexer
          // is not advanced here, so it still holds the held-back token.
          if (((right == WORDSIMPLE) || (right == WORDQUOTED) || (right == WORDEXPAND) || (right == CPAREN)) &&
              ((w.getType() == WORDSIMPLE) || (w.getType() == WORDQUOTED) || (w.getType() == WORDEXPAND) || (w.getType() == OPAREN) || (w.getType() == DASH)))
          {
            ampToken = w;
            w = Token.getAMPToken();
          }
        }
        else
        {
          // The held-back token is shifted next without reading, since the lexer already holds it.
          w = ampToken;
          ampToken = null;
        }
        prev = w.getType();
      }
      else if (precCmp(left, right) == GP)
      {
        // Pops a handle: tokens come off until the token beneath relates LP to the last one
        // popped, so a matching "(" and ")" (related EP) come off together.
        Token topItem = null;
        do
        {
          topItem = (Token) opstack.pop();
          processTerm(topItem, queryStack);
        } while ((!opstack.empty()) && 
                 (precCmp(((Token) opstack.peek()).getType(), topItem.getType()) != LP));
      }
      else
      {
        // NP, for example a ")" with no open "(", or input ending inside an open "(".
        syntaxError(w, "Invalid syntax");
      }
    }
    
    if (queryStack.empty())
    {
      return null;
    }
    else
    {
      // An empty result stack here means the input had no tokens.
      return (Query) queryStack.pop();
    }
  }
  
  /**
   * Applies one popped token to the result stack. Words push a WordQuery, operators pop their
   * operands and push the combined node, and parentheses leave the stack as it is.
   */
  private static void processTerm(Token w, Stack queryStack)
    throws QuerySyntaxErrorException
  {
    switch (w.getType())
    {
    case WORDSIMPLE:
      queryStack.push(new WordQuery(Query.WORDSIMPLE, w.getTerm(), w.lineno, w.colno, w.count));
      break;
    case WORDQUOTED:
      queryStack.push(new WordQuery(Query.WORDQUOTED, w.getTerm(), w.lineno, w.colno, w.count));
      break;
    case WORDEXPAND:
      queryStack.push(new WordQuery(Query.WORDEXPAND, w.getTerm(), w.lineno, w.colno, w.count));
      break;
    // - is a prefix operator, so its one operand was reduced before it.
    case DASH:
      if (queryStack.size() < 1)
        syntaxError(w, "Missing operand for operator \"-\"");
      else
      {
        Query q = (Query) queryStack.pop();
        queryStack.push(new UnaryQuery(Query.NOT, q, w.lineno, w.colno, w.count));
      }
      break;
    case COLON:
      if (queryStack.size() < 2)
        syntaxError(w, "Missing operand for operator \":\"");
      else
      {
        // The right operand comes off first, then the left side, which names the selector.
        Query operand = (Query) queryStack.pop();
        Query tagterm = (Query) queryStack.pop();
        // A bare word on the left is looked up as a keyword: a date keyword hands the operand text
        // to DateParser, QZDEBUG flags the operand and keeps it, and any other known keyword wraps
        // the operand.
        if (Query.isWord(tagterm.mTag))
        {
          String s = ((WordQuery) tagterm).text;
          int thisTag = Tokenizer.findKeyword(s);
          if (Query.isDate(thisTag))
          {
            try
            {
              // syntaxError throws, so the cast below runs only on a WordQuery.
              if (!(operand instanceof WordQuery))
                syntaxError(w, "Invalid date specified");
              queryStack.push(DateParser.doIt(thisTag, ((WordQuery) operand).text, operand.mParseLineno, operand.mParseColno, operand.mParseCount));
            }
            catch (ParseException e) {syntaxError(w, e.getMessage());}
          }
          else if (thisTag == Query.QZDEBUG)
          {
            operand.zDebug = true;
            queryStack.push(operand);
          }
          else if (thisTag > -1)
          {
            if (thisTag == Query.SELGENERIC_TAG)
              queryStack.push(createGSQ(Query.SELGENERIC_TAG, s, operand));
            else if (thisTag == Query.SELGENERIC_TERM)
              queryStack.push(createGSQ(Query.SELGENERIC_TERM, s, operand));
            else
              queryStack.push(new UnaryQuery(thisTag, operand, w.lineno, w.colno, w.count));
          }
          else 
            syntaxError(w, new StringBuffer().append("Unknown keyword ").append(s).toString());
        }
        else if (tagterm.mTag == Query.NOT)
        {
          // A negated selector such as -before:x arrives here because - reduces before the colon.
          UnaryQuery u = (UnaryQuery) tagterm;
          if (!(u.subquery instanceof WordQuery))
            syntaxError(w, "Invalid negation");
          String s = ((WordQuery) u.subquery).text;
          int thisTag = Tokenizer.findKeyword(s);
          if (Query.isDate(thisTag))
          {
            try
            {
              // Negating a date bound swaps its direction instead of adding a NOT node, so
              // -before:x is built as after:x.
              if (thisTag == Query.BEFORE)
                thisTag = Query.AFTER;
              else
                thisTag = Query.BEFORE;
              if (!(operand instanceof WordQuery))
                syntaxError(w, "Invalid date specified");
              queryStack.push(DateParser.doIt(thisTag, ((WordQuery) operand).text, operand.mParseLineno, operand.mParseColno, operand.mParseCount));
            }
            catch (ParseException e) {syntaxError(w, e.getMessage());}
          }
          else if (thisTag > -1)
          {
            if (thisTag == Query.SELGENERIC_TAG)
            {
              Query gsq = createGSQ(Query.SELGENERIC_TAG, s, operand);
              queryStack.push(new UnaryQuery(Query.NOT, gsq, w.lineno, w.colno, w.count));
            }
            else if (thisTag == Query.SELGENERIC_TERM)
            {
              Query gsq = createGSQ(Query.SELGENERIC_TERM, s, operand);
              queryStack.push(new UnaryQuery(Query.NOT, gsq, w.lineno, w.colno, w.count));
            }
            else
            {
              // Any other negated selector becomes NOT wrapped around the selector node.
              Query q = new UnaryQuery(thisTag, operand, w.lineno, w.colno, w.count);
              queryStack.push(new UnaryQuery(Query.NOT, q, w.lineno, w.colno, w.count));
            }
          }
          else
            syntaxError(w, new StringBuffer().append("Unknown keyword ").append(s).toString());
        }
        else
          syntaxError(w, "Error processing selector");
      }
      break;
    case BAR:
      if (queryStack.size() < 2)
        syntaxError(w, "Missing operand for operator \"|\"");
      else
      {
        // q[0] is the right operand and q[1] the left, since the right one was pushed last; AND
        // below stores them the same way.
        Query [] q = new Query [2];
        q[0] = (Query) queryStack.pop();
        q[1] = (Query) queryStack.pop();
        queryStack.push(new CompoundQuery(Query.OR, q, w.lineno, w.colno, w.count));
      }
      break;
    case AMP:
      if (queryStack.size() < 2)
        syntaxError(w, "Missing operand for operator \"&\"");
      else
      {
        Query [] q = new Query [2];
        q[0] = (Query) queryStack.pop();
        q[1] = (Query) queryStack.pop();
        queryStack.push(new CompoundQuery(Query.AND, q, w.lineno, w.colno, w.count));
      }
      break;
    // Parentheses only group; when they are popped, their contents are already on the result
    // stack.
    case OPAREN:
    case CPAREN:
      break;
    default:
      syntaxError(w, "Error processing terminal");
    }
  }
  
  /**
   * Looks up the entry for keyword s in the Tokenizer's shared keyword table and builds a generic
   * selector node at the operand's position.
   */
  private static GenericSelectorQuery createGSQ(int tag, String s, Query operand)
  {
    KeywordExtendedRecognizer keywords = Tokenizer.mKeywords;
    int selIndex = keywords.getSelectorIndex(s.toCharArray(), s.length());
    String selector = keywords.getCanonicalSelector(selIndex);
    String prefix = keywords.getPrefix(selIndex);
    String [] enm = keywords.getEnum(selIndex);
    return new GenericSelectorQuery(tag, selector, prefix, enm, operand, operand.mParseLineno, operand.mParseColno, operand.mParseCount);
  }

  /**
   * Always throws, so code after a call to it is not reached.
   */
  private static void syntaxError(Token tk, String msg) throws QuerySyntaxErrorException
  {
    QuerySyntaxErrorException e = new QuerySyntaxErrorException(msg, tk.lineno, tk.colno, tk.count);
    X.popTrace(e, 1);
    throw e;
  }
}
