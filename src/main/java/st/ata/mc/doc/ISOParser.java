/*
 * Decodes a header value in two stages: decodeBytes turns the bytes into a String, then parse
 * scans it for encoded words and hands each one's charset, encoding letter and text to decodeWord.
 * A null from decodeWord makes parse copy that word literally and keep scanning.
 */
package st.ata.mc.doc;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Base64;

import st.ata.util.Text;

/**
 * Turns a raw header value into a String: the bytes are read as UTF-8 (ISO-8859-1 if they are
 * not valid UTF-8), and RFC 2047 encoded words ("=?charset?B?...?=" and "=?charset?Q?...?=") are
 * decoded. White space between two encoded words is dropped; a word in an unknown charset or with
 * a bad encoding stays as it is.
 */
public final class ISOParser {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private ISOParser() {}

    public static String parse(Text t) {
        if (t == null) return null;
        // A strict UTF-8 decoder throws on malformed bytes, so the Latin-1 fallback at the catch
        // is used; Latin-1 maps every byte, so this never fails.
        String s = decodeBytes(t.buf, t.start, t.length());
        if (s.indexOf("=?") < 0) return s;
        StringBuffer out = new StringBuffer(s.length());
        int pos = 0;
        // Holds the position just after the last decoded word; when it equals pos, the text before
        // the next word lies between two encoded words.
        int lastWordEnd = -1;
        while (pos < s.length()) {
            int start = s.indexOf("=?", pos);
            if (start < 0) break;
            int q1 = s.indexOf('?', start + 2);
            int q2 = q1 < 0 ? -1 : s.indexOf('?', q1 + 1);
            int end = q2 < 0 ? -1 : s.indexOf("?=", q2 + 1);
            // Exactly one encoding letter must sit between the second and third '?'. For
            // "=?utf-8?Q?a_b?=": start 0, q1 7, q2 9, end 13, so decodeWord("utf-8", 'Q', "a_b")
            // gives "a b".
            String decoded = end < 0 || q2 != q1 + 2 ? null : decodeWord(s.substring(start + 2, q1), s.charAt(q1 + 1), s.substring(q2 + 1, end));
            if (decoded == null) {
                // Only the "=?" is copied, and the search resumes just after it, so a valid word
                // later in the string is still found.
                out.append(s, pos, start + 2);
                pos = start + 2;
                continue;
            }
            String between = s.substring(pos, start);
            if (lastWordEnd != pos || between.trim().length() > 0) out.append(between);
            out.append(decoded);
            pos = end + 2;
            lastWordEnd = pos;
        }
        out.append(s.substring(pos));
        return out.toString();
    }

    private static String decodeBytes(byte[] b, int off, int len) {
        try {
            return UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b, off, len)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, off, len, LATIN1);
        }
    }

    /** The text of one encoded word, or null if it cannot be decoded. */
    private static String decodeWord(String charset, char encoding, String text) {
        // Drops a language tag written after '*' in the charset, as in "utf-8*en".
        int star = charset.indexOf('*');
        if (star >= 0) charset = charset.substring(0, star);
        byte[] bytes;
        try {
            if (encoding == 'B' || encoding == 'b') {
                bytes = Base64.getMimeDecoder().decode(text);
            } else if (encoding == 'Q' || encoding == 'q') {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == '_') {
                        bo.write(' ');
                    } else if (c == '=' && i + 2 < text.length()) {
                        bo.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                        i += 2;
                    } else {
                        bo.write(c);
                    }
                }
                bytes = bo.toByteArray();
            } else {
                return null;
            }
            // An unknown charset name gives UnsupportedEncodingException, and an illegal one gives
            // an IllegalArgumentException; both return null.
            return new String(bytes, charset);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
