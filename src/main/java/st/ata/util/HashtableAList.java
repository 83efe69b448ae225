/*
 * Stores every value as an Entry that pairs it with a type code, in a synchronized LinkedHashMap
 * keyed by String. Typed put methods pass their own code, while putObject works one out from the
 * value's class. Getters fetch the Entry's value and cast it to the asked-for type, so asking for
 * the wrong type throws ClassCastException. Single reads and writes are guarded by the
 * synchronized map. Walks over the keys or values hold the map's own lock.
 */
package st.ata.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * AList kept in a synchronized insertion-ordered map of keys to {type, value} pairs.
 */
public class HashtableAList implements AList {

    /**
     * LinkedHashMap keeps first-put order: putting an existing key again replaces its Entry but
     * keeps its place in getKeyArray.
     */
    private final Map mMap = Collections.synchronizedMap(new LinkedHashMap());

    public HashtableAList() {
    }

    /**
     * Keeping the code with the value lets getType report the type a key was put with, even when
     * the value itself is null.
     */
    private static final class Entry {
        final int mType;
        final Object mValue;

        Entry(int type, Object value) {
            mType = type;
            mValue = value;
        }
    }

    /**
     * A later put under the same key replaces both code and value. A null value is still stored,
     * so containsKey stays true while the getters return null.
     */
    private void put(String key, int type, Object value) {
        X.checkargs(key != null);
        mMap.put(key, new Entry(type, value));
    }

    /**
     * A missing key and a key stored with a null value both give null here.
     */
    private Object get(String key) {
        Entry e = (Entry) mMap.get(key);
        return e == null ? null : e.mValue;
    }

    public int getType(String key) {
        Entry e = (Entry) mMap.get(key);
        return e == null ? T_ABSENT : e.mType;
    }

    public boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    /**
     * The key view is walked inside the map's lock, because the synchronized wrapper guards single
     * calls only.
     */
    public String[] getKeyArray() {
        synchronized (mMap) {
            return (String[]) mMap.keySet().toArray(new String[mMap.size()]);
        }
    }

    /**
     * Any stored type is turned into text, so after putInt("Size", 3) this returns "3".
     */
    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public void putString(String key, String value) {
        put(key, T_STRING, value);
    }

    /**
     * Any Number is narrowed with intValue: putLong("k", 4294967297L), which is 2^32 + 1, reads
     * back as 1. A String value throws ClassCastException. An absent key gives 0, the same as a
     * stored 0, so containsKey is the only way to tell them apart.
     */
    public int getInt(String key) {
        Object v = get(key);
        return v == null ? 0 : ((Number) v).intValue();
    }

    public void putInt(String key, int value) {
        put(key, T_INT, Integer.valueOf(value));
    }

    /**
     * An Integer value is widened to long. As with getInt, an absent key gives 0.
     */
    public long getLong(String key) {
        Object v = get(key);
        return v == null ? 0 : ((Number) v).longValue();
    }

    public void putLong(String key, long value) {
        put(key, T_LONG, Long.valueOf(value));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public void putDate(String key, Date value) {
        put(key, T_DATE, value);
    }

    public AList getAList(String key) {
        return (AList) get(key);
    }

    public void putAList(String key, AList value) {
        put(key, T_ALIST, value);
    }

    public Object getObject(String key) {
        return get(key);
    }

    /** Puts {@code value} with the type code of its class. */
    public void putObject(String key, Object value) {
        put(key, typeOf(value), value);
    }

    /**
     * A null value matches no instanceof test and is typed T_OBJECT, so putObject("k", null)
     * reports T_OBJECT.
     */
    private static int typeOf(Object v) {
        if (v instanceof String) return T_STRING;
        if (v instanceof Integer) return T_INT;
        if (v instanceof Long) return T_LONG;
        if (v instanceof Date) return T_DATE;
        if (v instanceof AList) return T_ALIST;
        if (v instanceof InputStream) return T_INPUTSTREAM;
        if (v instanceof int[]) return T_INT_ARRAY;
        if (v instanceof long[]) return T_LONG_ARRAY;
        if (v instanceof String[][]) return T_STRING_ARRAY_ARRAY;
        if (v instanceof String[]) return T_STRING_ARRAY;
        if (v instanceof AList[]) return T_ALIST_ARRAY;
        return T_OBJECT;
    }

    public InputStream getInputStream(String key) {
        return (InputStream) get(key);
    }

    public void putInputStream(String key, InputStream value) {
        put(key, T_INPUTSTREAM, value);
    }

    public int[] getIntArray(String key) {
        return (int[]) get(key);
    }

    public void putIntArray(String key, int[] value) {
        put(key, T_INT_ARRAY, value);
    }

    public long[] getLongArray(String key) {
        return (long[]) get(key);
    }

    public void putLongArray(String key, long[] value) {
        put(key, T_LONG_ARRAY, value);
    }

    public String[] getStringArray(String key) {
        return (String[]) get(key);
    }

    public void putStringArray(String key, String[] value) {
        put(key, T_STRING_ARRAY, value);
    }

    public String[][] getStringArrayArray(String key) {
        return (String[][]) get(key);
    }

    public void putStringArrayArray(String key, String[][] value) {
        put(key, T_STRING_ARRAY_ARRAY, value);
    }

    public AList[] getAListArray(String key) {
        return (AList[]) get(key);
    }

    public void putAListArray(String key, AList[] value) {
        put(key, T_ALIST_ARRAY, value);
    }

    /**
     * propertyNames includes the Properties' defaults, and getProperty resolves them. Keys already
     * present are overwritten as T_STRING.
     */
    public void importProperties(Properties p) {
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            putString(k, p.getProperty(k));
        }
    }

    /**
     * The values are copied under the lock and closed after it is released, so closing nested
     * ALists does not run while this map's lock is held. Entries stay in the map afterwards.
     */
    public void close() {
        Object[] values;
        synchronized (mMap) {
            values = mMap.values().toArray();
        }
        for (int i = 0; i < values.length; i++) {
            Object v = ((Entry) values[i]).mValue;
            if (v instanceof InputStream) {
                try {
                    ((InputStream) v).close();
                } catch (IOException e) {
                    // closing is best effort
                }
            } else if (v instanceof AList) {
                ((AList) v).close();
            } else if (v instanceof AList[]) {
                AList[] a = (AList[]) v;
                for (int j = 0; j < a.length; j++) {
                    if (a[j] != null) a[j].close();
                }
            }
        }
    }

    /**
     * Values are appended with their own toString, so arrays print as their class and hash, not as
     * their elements.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        synchronized (mMap) {
            for (Iterator i = mMap.entrySet().iterator(); i.hasNext();) {
                Map.Entry me = (Map.Entry) i.next();
                sb.append(me.getKey()).append('=').append(((Entry) me.getValue()).mValue);
                if (i.hasNext()) sb.append(", ");
            }
        }
        return sb.append('}').toString();
    }
}
