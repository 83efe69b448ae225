/*
 * Converts ALists to and from the typed s-expression text shown below, using SXParser in both
 * directions. Reading parses one expression and walks it with toAList, which picks a put method
 * from the head atom of each value list and recurses for nested alists. The helpers list, atom and
 * strings check the shape and throw ParseException with offset 0 on any mismatch. Writing walks
 * the key array with append, which picks a form from the AList type code and quotes strings with
 * SXParser.quote. Entries whose value is null, or whose type has no text form, are left out.
 */
package st.ata.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.text.ParseException;
import java.util.Date;

/**
 * Converts ALists to and from s-expressions (read with {@link SXParser}), keeping each value's
 * type:
 * <pre>
 * (alist ("key" "a string") ("n" (int 5)) ("l" (long 5)) ("d" (date 1234567890000))
 *        ("sub" (alist ...)) ("s" (strings "a" "b")) ("i" (ints 1 2)) ("ls" (longs 1 2))
 *        ("as" (alists (alist ...) ...)) ("ss" (stringss (strings "a") ...)))
 * </pre>
 * Object and InputStream values are not written.
 */
public class SXAList {

    public SXAList() {
    }

    /** The next AList from {@code r}, or null at the end of input. */
    public AList readAList(PushbackReader r, SXParser parser) throws IOException, ParseException {
        // Null from the parser means the input ended before any expression, so the caller gets end
        // of data rather than an error.
        Object sx = parser.parse(r);
        return sx == null ? null : toAList(sx);
    }

    /** The AList that the s-expression {@code sx} describes. */
    public AList toAList(Object sx) throws ParseException {
        Object[] l = list(sx, "alist");
        AList a = new HashtableAList();
        for (int i = 1; i < l.length; i++) {
            // Each entry must have exactly two elements, the first an atom key. A three-element
            // entry, or a key that is itself a list, fails here.
            if (!(l[i] instanceof Object[]) || ((Object[]) l[i]).length != 2 || !(((Object[]) l[i])[0] instanceof String)) {
                throw new ParseException("bad entry in alist", 0);
            }
            String key = (String) ((Object[]) l[i])[0];
            Object v = ((Object[]) l[i])[1];
            // A bare atom is a plain string. The parser does not tell quoted and unquoted atoms
            // apart, so ("k" 5) stores the string 5, not an int.
            if (v instanceof String) {
                a.putString(key, (String) v);
                continue;
            }
            Object[] tv = (Object[]) v;
            // An empty value list, or one headed by a list, gets type "" and falls through to the
            // unknown-type error.
            String type = tv.length > 0 && tv[0] instanceof String ? (String) tv[0] : "";
            try {
                if (type.equals("int")) {
                    a.putInt(key, Integer.parseInt(atom(tv, 1)));
                } else if (type.equals("long")) {
                    a.putLong(key, Long.parseLong(atom(tv, 1)));
                } else if (type.equals("date")) {
                    a.putDate(key, new Date(Long.parseLong(atom(tv, 1))));
                } else if (type.equals("alist")) {
                    // tv already starts with alist, so it is passed whole and checked and walked
                    // as a nested root.
                    a.putAList(key, toAList(tv));
                } else if (type.equals("strings")) {
                    a.putStringArray(key, strings(tv));
                } else if (type.equals("ints")) {
                    String[] s = strings(tv);
                    int[] n = new int[s.length];
                    for (int j = 0; j < n.length; j++) n[j] = Integer.parseInt(s[j]);
                    a.putIntArray(key, n);
                } else if (type.equals("longs")) {
                    String[] s = strings(tv);
                    long[] n = new long[s.length];
                    for (int j = 0; j < n.length; j++) n[j] = Long.parseLong(s[j]);
                    a.putLongArray(key, n);
                } else if (type.equals("alists")) {
                    // Every element after the head must be a full (alist ...) list. An (alists)
                    // with no elements yields an empty array.
                    AList[] n = new AList[tv.length - 1];
                    for (int j = 0; j < n.length; j++) n[j] = toAList(tv[j + 1]);
                    a.putAListArray(key, n);
                } else if (type.equals("stringss")) {
                    String[][] n = new String[tv.length - 1][];
                    for (int j = 0; j < n.length; j++) n[j] = strings(list(tv[j + 1], "strings"));
                    a.putStringArrayArray(key, n);
                } else {
                    throw new ParseException("unknown type " + type, 0);
                }
            } catch (NumberFormatException e) {
                // Number errors from every branch become ParseException, so readers see one
                // exception type. For example, (int x) or (int 99999999999) fails here and names
                // the key.
                throw new ParseException("bad number for " + key, 0);
            }
        }
        return a;
    }

    private static Object[] list(Object sx, String head) throws ParseException {
        // The equals test fails both when the head is missing and when the head is a list rather
        // than an atom.
        if (!(sx instanceof Object[]) || ((Object[]) sx).length == 0 || !head.equals(((Object[]) sx)[0])) {
            throw new ParseException("expected (" + head + " ...)", 0);
        }
        return (Object[]) sx;
    }

    private static String atom(Object[] l, int i) throws ParseException {
        if (l.length <= i || !(l[i] instanceof String)) throw new ParseException("expected an atom", 0);
        return (String) l[i];
    }

    private static String[] strings(Object[] l) throws ParseException {
        // Every element after the head must be an atom. An empty (strings) gives a zero-length
        // array.
        String[] s = new String[l.length - 1];
        for (int i = 0; i < s.length; i++) s[i] = atom(l, i + 1);
        return s;
    }

    /** {@code a} as an s-expression. */
    public String toSX(AList a) {
        StringBuffer sb = new StringBuffer();
        append(sb, a);
        return sb.toString();
    }

    private void append(StringBuffer sb, AList a) {
        sb.append("(alist");
        String[] keys = a.getKeyArray();
        for (int i = 0; i < keys.length; i++) {
            String k = keys[i];
            int type = a.getType(k);
            // Keys with null values are skipped, so on reading they come back absent rather than
            // null.
            if (a.getObject(k) == null) continue;
            // mark lets the default case erase the key already written when the type has no text
            // form.
            int mark = sb.length();
            sb.append(" (").append(SXParser.quote(k)).append(' ');
            switch (type) {
            case AList.T_STRING:
                sb.append(SXParser.quote(a.getString(k)));
                break;
            case AList.T_INT:
                sb.append("(int ").append(a.getInt(k)).append(')');
                break;
            case AList.T_LONG:
                sb.append("(long ").append(a.getLong(k)).append(')');
                break;
            case AList.T_DATE:
                // A date is written as its epoch milliseconds, which the reader turns back with
                // new Date(long).
                sb.append("(date ").append(a.getDate(k).getTime()).append(')');
                break;
            case AList.T_ALIST:
                // The nested AList writes its own (alist ...) head, which is the type list the
                // reader expects for this case.
                append(sb, a.getAList(k));
                break;
            case AList.T_STRING_ARRAY:
                appendStrings(sb, a.getStringArray(k));
                break;
            case AList.T_INT_ARRAY: {
                int[] n = a.getIntArray(k);
                sb.append("(ints");
                for (int j = 0; j < n.length; j++) sb.append(' ').append(n[j]);
                sb.append(')');
                break;
            }
            case AList.T_LONG_ARRAY: {
                long[] n = a.getLongArray(k);
                sb.append("(longs");
                for (int j = 0; j < n.length; j++) sb.append(' ').append(n[j]);
                sb.append(')');
                break;
            }
            case AList.T_ALIST_ARRAY: {
                AList[] n = a.getAListArray(k);
                sb.append("(alists");
                for (int j = 0; j < n.length; j++) {
                    sb.append(' ');
                    append(sb, n[j]);
                }
                sb.append(')');
                break;
            }
            case AList.T_STRING_ARRAY_ARRAY: {
                String[][] n = a.getStringArrayArray(k);
                sb.append("(stringss");
                for (int j = 0; j < n.length; j++) {
                    sb.append(' ');
                    appendStrings(sb, n[j]);
                }
                sb.append(')');
                break;
            }
            default:
                // Objects and streams have no text form.
                sb.setLength(mark);
                continue;
            }
            // Closes the entry; for example, key n holding int 5 yields ("n" (int 5)).
            sb.append(')');
        }
        // An empty AList writes just (alist), which reads back as an empty list.
        sb.append(')');
    }

    private static void appendStrings(StringBuffer sb, String[] s) {
        sb.append("(strings");
        for (int j = 0; j < s.length; j++) sb.append(' ').append(SXParser.quote(s[j]));
        sb.append(')');
    }
}
