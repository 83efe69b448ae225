package st.ata.util;

import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

/**
 * A map from String keys to typed values. {@link #getType} tells the type of a key's value;
 * an array of a scalar type has the scalar's code plus {@link #T_ARRAY}. Object getters return
 * null for a missing key.
 */
public interface AList {
    /**
     * getType returns this for a missing key, so code 0 is never a real type.
     */
    int T_ABSENT = 0;
    int T_ALIST = 1;
    int T_DATE = 2;
    int T_INT = 3;
    int T_LONG = 4;
    int T_STRING = 5;
    int T_OBJECT = 6;
    int T_INPUTSTREAM = 7;
    /**
     * An array flag added to the element's code; e.g. T_INT_ARRAY is 128 + 3 = 131.
     */
    int T_ARRAY = 128;
    int T_ALIST_ARRAY = T_ARRAY + T_ALIST;
    int T_INT_ARRAY = T_ARRAY + T_INT;
    int T_LONG_ARRAY = T_ARRAY + T_LONG;
    int T_STRING_ARRAY = T_ARRAY + T_STRING;
    /**
     * Two array levels: 128 + 128 + 5 = 261, so this code does not fit in a byte.
     */
    int T_STRING_ARRAY_ARRAY = T_ARRAY + T_ARRAY + T_STRING;

    /** The type code of {@code key}'s value, {@link #T_ABSENT} if there is none. */
    int getType(String key);

    boolean containsKey(String key);

    /** The keys, in the order they were first put. */
    String[] getKeyArray();

    /** The String value; a value of another type gives its toString(). */
    String getString(String key);
    void putString(String key, String value);

    /** The int value; 0 if absent. */
    int getInt(String key);
    void putInt(String key, int value);

    /** The long value; 0 if absent. */
    long getLong(String key);
    void putLong(String key, long value);

    Date getDate(String key);
    void putDate(String key, Date value);

    AList getAList(String key);
    void putAList(String key, AList value);

    Object getObject(String key);
    void putObject(String key, Object value);

    InputStream getInputStream(String key);
    void putInputStream(String key, InputStream value);

    int[] getIntArray(String key);
    void putIntArray(String key, int[] value);

    long[] getLongArray(String key);
    void putLongArray(String key, long[] value);

    String[] getStringArray(String key);
    void putStringArray(String key, String[] value);

    String[][] getStringArrayArray(String key);
    void putStringArrayArray(String key, String[][] value);

    AList[] getAListArray(String key);
    void putAListArray(String key, AList[] value);

    /** Puts every property as a String. */
    void importProperties(Properties p);

    /** Closes the InputStreams and ALists held as values. */
    void close();
}
