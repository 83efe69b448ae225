package st.ata.mc.addr;

import java.text.ParseException;
import java.util.ArrayList;

import st.ata.mc.error.AddressParseException;
import st.ata.util.AList;
import st.ata.util.Text;

/**
 * Parses an RFC 2822 address list (the value of a From, To or Cc header) one mailbox at a time.
 * Groups yield their members, empty list elements are skipped, comments and folding white space
 * may appear between any two tokens. When a mailbox has no phrase, a comment that follows it
 * serves as its display name. RFC 2047 encoded words are left as they are.
 * <p>
 * Usage: reset(s), then getNext() until it returns null. The returned EmailAddress is reused by
 * the next call, so clone it to keep it.
 */
public class EmailAddressParser
{
    // Token types besides the special characters < > @ , ; : which stand for themselves.
    private static final int EOF = -1;
    /**
     * Token types are negative so they never collide with the special characters, which use their
     * own char value.
     */
    private static final int ATOM = -2;
    private static final int QUOTED = -3;
    private static final int LITERAL = -4;

    private static final String SPECIALS = "<>@,;:";
    /**
     * The dot is absent here, so a dotted local part or domain such as john.doe is one atom.
     */
    private static final String NOT_ATEXT = "()<>[]:;@\\,\"";

    private String mText = "";
    private int mLen;
    private int mPos;
    private boolean mInGroup;
    private final EmailAddress mAddress = new EmailAddress();

    // The current token: one token of look-ahead, valid until the next scan.
    private boolean mPeeked;
    private int mType;
    private int mStart;
    private int mEnd;
    private String mValue;
    private String mComment;

    /**
     * Creates a parser with nothing to parse; call reset before getNext.
     */
    public EmailAddressParser()
    {
        reset(null);
    }

    /**
     * Sets the text to parse; null or empty means no addresses.
     */
    public void reset(String s)
    {
        mText = (s == null) ? "" : s;
        mLen = mText.length();
        mPos = 0;
        mInGroup = false;
        mPeeked = false;
    }

    /**
     * Returns all addresses of s as ALists (see EmailAddress.getAsAList).
     * 
     * @throws AddressParseException if s is not a valid address list
     */
    public AList[] parseAddresses(String s)
    {
        reset(s);
        ArrayList list = new ArrayList();
        try {
            for (EmailAddress e = getNext(); e != null; e = getNext()) {
                list.add(e.getAsAList());
            }
        } catch (ParseException x) {
            throw new AddressParseException(s, x.getMessage());
        }
        return (AList[]) list.toArray(new AList[list.size()]);
    }

    /**
     * Returns the next mailbox of the list, or null at the end. The object is reused by the next
     * call.
     * 
     * @throws ParseException if the list is malformed; the error offset is the position in the
     *         text
     */
    public EmailAddress getNext() throws ParseException
    {
        while (true) {
            int t = peek();
            if (t == EOF) {
                return null;  // a group left open at the end is tolerated
            }
            // Empty elements such as ",," are skipped. ';' ends a group only inside one; elsewhere
            // it falls through to the "unexpected" error below.
            if (t == ',' || (t == ';' && mInGroup)) {
                if (t == ';') {
                    mInGroup = false;
                }
                next();
                continue;
            }
            StringBuffer phrase = new StringBuffer();
            StringBuffer local = new StringBuffer();
            // Until the next token it is unknown whether the words are a display name or a local
            // part, so both forms are collected.
            int badAt = readWords(phrase, local);
            String domain = "";
            t = peek();
            // Words before ':' name a group, e.g. "Team: a@b, c@d;". The name is dropped and the
            // members come back one by one.
            if (t == ':' && local.length() > 0) {
                if (mInGroup) {
                    throw error("nested group", mStart);
                }
                next();
                mInGroup = true;
                continue;
            } else if (t == '<') {
                next();
                // The words before '<' stay in phrase as the display name; the local part comes
                // only from inside the brackets.
                local.setLength(0);
                int bad = readWords(null, local);
                if (bad >= 0) {
                    throw error("unexpected word in address", bad);
                } else if (local.length() == 0) {
                    throw error("expected an address after '<'", mStart);
                }
                domain = readDomain();
                if (next() != '>') {
                    throw error((mType == EOF) ? "missing '>'" : "expected '>' but found " + describe(), mStart);
                }
            } else if (local.length() > 0 && (t == '@' || t == ',' || t == ';' || t == EOF)) {
                if (badAt >= 0) {
                    // "John Doe, x@y" fails at Doe: two words with no dot between them cannot be a
                    // local part.
                    throw error("expected '<' or '@' before this word", badAt);
                }
                // A bare addr-spec has no phrase, and a missing domain is allowed, e.g.
                // postmaster.
                phrase.setLength(0);
                domain = readDomain();
            } else {
                throw error((t == '@') ? "missing local part before '@'" : "unexpected " + describe(), mStart);
            }
            t = peek();
            // "a@b c@d" fails here, because readDomain leaves the unjoined word unconsumed.
            if (t != ',' && t != ';' && t != EOF) {
                throw error("unexpected " + describe() + " after address", mStart);
            }
            String name = phrase.toString().trim();
            // mComment comes from the scan of the token just peeked. Only a comment between the
            // mailbox and the following separator counts, e.g. "a@b (John)".
            if (name.length() == 0 && mComment != null) {
                name = mComment;
            }
            mAddress.displayName = new Text(name);
            mAddress.localPart = new Text(local.toString());
            mAddress.domain = new Text(domain);
            return mAddress;
        }
    }

    /**
     * Reads words (atoms and quoted strings). Appends their values, separated by spaces, to phrase
     * (when not null) and their raw text to local. Returns -1, or the offset of the first word
     * that cannot continue a local part because neither it nor its predecessor has a dot there.
     */
    private int readWords(StringBuffer phrase, StringBuffer local) throws ParseException
    {
        int badAt = -1;
        // peek() runs first in the condition, so mType is current when QUOTED is tested.
        while (peek() == ATOM || mType == QUOTED) {
            String raw = mText.substring(mStart, mEnd);
            // Only the first offending word is recorded. The raw text keeps quotes in the local
            // part.
            if (local.length() > 0 && badAt < 0 && local.charAt(local.length() - 1) != '.'
                    && raw.charAt(0) != '.') {
                badAt = mStart;
            }
            local.append(raw);
            if (phrase != null) {
                // Values have quotes and escapes removed; words are joined by one space whatever
                // the original spacing.
                phrase.append((phrase.length() > 0) ? " " : "").append(mValue);
            }
            next();
        }
        return badAt;
    }

    /**
     * Reads "@domain" when the next token is '@' and returns the domain, else returns "".
     */
    private String readDomain() throws ParseException
    {
        if (peek() != '@') {
            return "";
        }
        // Saved so the error points at '@' rather than at the token that follows it.
        int at = mStart;
        next();
        StringBuffer sb = new StringBuffer();
        while (peek() == ATOM || (mType == LITERAL && sb.length() == 0)) {
            String raw = mText.substring(mStart, mEnd);
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '.' && raw.charAt(0) != '.') {
                break;
            }
            sb.append(raw);
            if (next() == LITERAL) {
                break;
            }
        }
        if (sb.length() == 0) {
            throw error("missing domain after '@'", at);
        }
        return sb.toString();
    }

    private int peek() throws ParseException
    {
        if (!mPeeked) {
            scan();
            mPeeked = true;
        }
        return mType;
    }

    private int next() throws ParseException
    {
        peek();
        mPeeked = false;
        return mType;
    }

    /**
     * Skips white space and comments, then reads one token. mComment is set to the first
     * non-empty comment skipped.
     */
    private void scan() throws ParseException
    {
        mComment = null;
        while (mPos < mLen) {
            char c = mText.charAt(mPos);
            if (c == '(') {
                String s = readDelimited(')', "comment").trim();
                if (mComment == null && s.length() > 0) {
                    mComment = s;
                }
            } else if (c <= ' ') {
                mPos++;
            } else {
                break;
            }
        }
        mStart = mPos;
        mValue = null;
        if (mPos >= mLen) {
            mType = EOF;
        } else {
            char c = mText.charAt(mPos);
            if (c == '"') {
                mType = QUOTED;
                mValue = readDelimited('"', "quoted string");
            } else if (c == '[') {
                mType = LITERAL;
                readDelimited(']', "domain literal");
            } else if (SPECIALS.indexOf(c) >= 0) {
                mType = c;
                mPos++;
            } else if (NOT_ATEXT.indexOf(c) >= 0) {
                // Only ')', ']' and '\' can reach here; outside quoting they are rejected.
                throw error("unexpected '" + c + "'", mPos);
            } else {
                while (mPos < mLen && mText.charAt(mPos) > ' ' && NOT_ATEXT.indexOf(mText.charAt(mPos)) < 0) {
                    mPos++;
                }
                mType = ATOM;
                mValue = mText.substring(mStart, mPos);
            }
        }
        mEnd = mPos;
    }

    /**
     * Reads a quoted string, domain literal or comment starting at mPos and returns its content
     * with escapes and line breaks removed. Comments nest.
     */
    private String readDelimited(char close, String what) throws ParseException
    {
        int start = mPos;
        char open = mText.charAt(mPos++);
        int depth = 1;
        StringBuffer sb = new StringBuffer();
        while (true) {
            if (mPos >= mLen) {
                throw error("unterminated " + what, start);
            }
            char c = mText.charAt(mPos++);
            if (c == '\\' && mPos < mLen) {
                c = mText.charAt(mPos++);
            } else if (c == close && --depth == 0) {
                return sb.toString();
            } else if (c == open && close == ')') {
                depth++;
            } else if (c == '\r' || c == '\n') {
                continue;
            }
            sb.append(c);
        }
    }

    private String describe()
    {
        switch (mType) {
        case EOF:
            return "end of input";
        case QUOTED:
            return "quoted string";
        case LITERAL:
            return "domain literal";
        case ATOM:
            return "'" + mValue + "'";
        default:
            return "'" + (char) mType + "'";
        }
    }

    private ParseException error(String message, int offset)
    {
        return new ParseException(message + " at position " + offset, offset);
    }
}
