package st.ata.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Reads s-expressions: a list "(a b ...)" becomes an Object[], an atom a String. An atom is a run
 * of characters other than white space, parentheses and '"', or a quoted string in which
 * backslash escapes '"' and backslash. ';' starts a comment that runs to the end of the line.
 */
public class SXParser {

    /**
     * Characters read so far, less any pushed back. It is used as the error offset and is never
     * reset between calls.
     */
    private int mOffset;

    public SXParser() {
    }

    /** The one expression in {@code s}; a RuntimeException if it is not well formed. */
    public Object parse(String s) {
        try {
            // Only the first expression is read; empty or blank input gives null.
            return parse(new PushbackReader(new StringReader(s)));
        } catch (IOException e) {
            throw X.toRTE(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /** The next expression from {@code r}, or null at the end of input. */
    public Object parse(PushbackReader r) throws IOException, ParseException {
        int c = skipSpace(r);
        if (c == -1) return null;
        return parse(r, c);
    }

    private Object parse(PushbackReader r, int c) throws IOException, ParseException {
        if (c == '(') {
            ArrayList l = new ArrayList();
            // skipSpace consumes comments, and atoms push back their delimiter, so the closing ')'
            // is seen here.
            while ((c = skipSpace(r)) != ')') {
                if (c == -1) throw new ParseException("unterminated list", mOffset);
                l.add(parse(r, c));
            }
            return l.toArray();
        }
        if (c == ')') throw new ParseException("unexpected )", mOffset);
        StringBuffer sb = new StringBuffer();
        if (c == '"') {
            while ((c = read(r)) != '"') {
                // A backslash makes the next character literal, whatever it is.
                if (c == '\\') c = read(r);
                if (c == -1) throw new ParseException("unterminated string", mOffset);
                sb.append((char) c);
            }
            return sb.toString();
        }
        // ';' is not a delimiter here, so "a;b" reads as one atom.
        while (c != -1 && !Character.isWhitespace((char) c) && c != '(' && c != ')' && c != '"') {
            sb.append((char) c);
            c = read(r);
        }
        if (c != -1) {
            // The delimiter is pushed back so the caller's list loop sees it; the offset is moved
            // back to match.
            r.unread(c);
            mOffset--;
        }
        return sb.toString();
    }

    private int read(PushbackReader r) throws IOException {
        mOffset++;
        return r.read();
    }

    private int skipSpace(PushbackReader r) throws IOException {
        int c;
        while ((c = read(r)) != -1) {
            if (c == ';') {
                // The newline that ends a comment is consumed with it.
                while ((c = read(r)) != -1 && c != '\n') {
                }
            } else if (!Character.isWhitespace((char) c)) {
                break;
            }
        }
        return c;
    }

    /** {@code s} as a quoted atom. */
    public static String quote(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Escapes exactly the characters that parse unescapes, so parsing quote(s) gives s
            // back.
            if (c == '"' || c == '\\') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
