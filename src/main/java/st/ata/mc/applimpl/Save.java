package st.ata.mc.applimpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Saving single documents through BatchInsert.
 */
class Save {

    /**
     * What BatchInsert reports back: the docid of each item saved, and whether all items are done.
     */
    public static class BloombaItemProcessed {
        public final Map mDocID = new HashMap();
        public volatile boolean mAllItemProcessed;
    }
}
