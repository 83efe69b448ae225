/*
 * Maps keys to values held only through soft references, so the garbage collector may reclaim
 * values under memory pressure and the map then drops their entries. Each value is wrapped,
 * together with its key, in a reference registered on one shared queue. The lookup and update
 * methods first drain that queue and remove the key of every reclaimed value before using the
 * underlying hash map.
 */
package st.ata.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SoftValueCache extends HashMap
{
    /**
     * Receives each wrapper after its value is reclaimed; processQueue drains it.
     */
    private final ReferenceQueue queue = new ReferenceQueue();

    public SoftValueCache()
    {
    }

    public SoftValueCache(int initialCapacity)
    {
        super(initialCapacity);
    }

    public SoftValueCache(int initialCapacity, float loadFactor)
    {
        super(initialCapacity, loadFactor);
    }

    public SoftValueCache(Map m)
    {
        super();
        // Entries go through put one at a time so that every value is wrapped in a soft reference.
        for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            put(e.getKey(), e.getValue());
        }
    }

    public Object get(Object key)
    {
        processQueue();
        SoftValueRef valueRef = (SoftValueRef)super.get(key);
        // Null both when the key is absent and when its value was reclaimed but the entry has not
        // yet been drained.
        return valueRef == null ? null : valueRef.get();
    }

    public Object put(Object key, Object value)
    {
        processQueue();
        SoftValueRef ref= new SoftValueRef(key, value);
        SoftValueRef oldSoftRef = (SoftValueRef)super.put(key, ref);
        // Returns the previous value, or null if there was none or it was already reclaimed.
        return oldSoftRef == null ? null : oldSoftRef.get();
    }

    public void putAll(Map m)
    {
        X.noimpl();
    }

    public Object remove(Object key)
    {
        processQueue();
        SoftValueRef oldSoftRef = (SoftValueRef)super.remove(key);
        return oldSoftRef == null ? null : oldSoftRef.get();
    }

    public boolean containsKey(Object key)
    {
        processQueue();
        return super.containsKey(key);
    }

    public boolean containsValue(Object value)
    {
        X.noimpl();
        return false;
    }

    public boolean isEmpty()
    {
        processQueue();
        return super.isEmpty();
    }

    public Set keySet()
    {
        processQueue();
        return super.keySet();
    }

    public int size()
    {
        processQueue();
        return super.size();
    }

    public Collection values()
    {
        X.noimpl();
        return null;
    }

    public void clear()
    {
        // Clearing first and then draining discards wrappers queued before the clear, so they
        // cannot later remove entries put after it.
        super.clear();
        processQueue();
    }

    private void processQueue()
    {
        SoftValueRef ref;
        while ((ref = (SoftValueRef) queue.poll()) != null) {
            // The wrapper's stored key is the only way back to its entry, because the reclaimed
            // value is gone.
            super.remove(ref.mKey);
        }
    }

    /**
     * Soft reference to a value that also remembers its key and is registered on the enclosing
     * map's queue.
     */
    private final class SoftValueRef extends SoftReference {
        private final Object mKey;

        private SoftValueRef(Object key, Object value) {
            super(value, SoftValueCache.this.queue);
            this.mKey = key;
        }
    }
}
