/*
 * Round-trips an AList through SXConfig. The list holds a value of each supported type: int, long,
 * date, nested AList, arrays of strings, ints and ALists, an array of string arrays, and a string
 * full of punctuation. setConfig writes it to a file and getConfig reads it back. The copy must
 * have the same keys in the same order, the same type for each key and equal values.
 */
package st.ata.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class SXConfigTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void configReadsBackWithTypes() throws Exception {
        AList inner = new HashtableAList();
        inner.putString("Address", "a@b.example");
        AList a = new HashtableAList();
        // Quotes, backslash, parentheses, a semicolon and a newline share one value, so
        // mishandling any of them changes the read-back string.
        a.putString("name", "quote \" backslash \\ (paren) ; semi\nline");
        a.putInt("port", 995);
        a.putLong("big", 1L << 40);
        a.putDate("when", new Date(1230768000000L));
        a.putAList("inner", inner);
        // One entry contains a blank and the other is an empty string.
        a.putStringArray("tags", new String[] {"a b", ""});
        a.putIntArray("ids", new int[] {-1, 7});
        // The second element is an empty AList, checked below to have no keys.
        a.putAListArray("addrs", new AList[] {inner, new HashtableAList()});
        a.putStringArrayArray("undo", new String[][] {{"x"}, {}});

        String path = new File(mTmp.getRoot(), "account.csx").getPath();
        SXConfig cfg = new SXConfig();
        // getConfig returns null for a file that has not been written yet.
        assertNull(cfg.getConfig(path));
        cfg.setConfig(path, a);
        AList b = cfg.getConfig(path);

        // Key order must match too, since the arrays are compared element by element.
        assertArrayEquals(a.getKeyArray(), b.getKeyArray());
        String[] keys = a.getKeyArray();
        for (int i = 0; i < keys.length; i++) {
            // The key is the failure message, so a failure names the entry whose type changed.
            assertEquals(keys[i], a.getType(keys[i]), b.getType(keys[i]));
        }
        assertEquals(a.getString("name"), b.getString("name"));
        assertEquals(995, b.getInt("port"));
        assertEquals(1L << 40, b.getLong("big"));
        assertEquals(a.getDate("when"), b.getDate("when"));
        assertEquals("a@b.example", b.getAList("inner").getString("Address"));
        assertArrayEquals(a.getStringArray("tags"), b.getStringArray("tags"));
        assertArrayEquals(a.getIntArray("ids"), b.getIntArray("ids"));
        assertEquals("a@b.example", b.getAListArray("addrs")[0].getString("Address"));
        assertEquals(0, b.getAListArray("addrs")[1].getKeyArray().length);
        assertArrayEquals(a.getStringArrayArray("undo"), b.getStringArrayArray("undo"));
    }
}
