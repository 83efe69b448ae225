package st.ata.mc.tagmgr;

import java.io.IOException;
import java.io.PushbackReader;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.LongVector;
import st.ata.util.SXAList;

/**
 * One tag's changes in a transaction: type 1 the tag was created, 2 docids were added or
 * removed, 3 the tag was deleted, 4 it was renamed; with the docids added and removed, each in
 * descending order.
 */
class TagAction implements TagLogConstants {

    int type;
    final int id;
    String tag;
    LongVector addedDocids;
    LongVector removedDocids;

    TagAction(int type, int id, String tag, LongVector added, LongVector removed) {
        this.type = type;
        this.id = id;
        this.tag = tag;
        addedDocids = added;
        removedDocids = removed;
    }

    /** The type of a log record's op word. */
    static int getOp(String op) {
        // Every other op word, including add, remove and nop, is type 2.
        if (OP_CREATE.equals(op)) return 1;
        if (OP_DELETE.equals(op)) return 3;
        if (OP_RENAME.equals(op)) return 4;
        return 2;
    }

    private static boolean isEmpty(LongVector v) {
        return v == null || v.size() == 0;
    }

    /** Whether the action changes nothing. */
    boolean empty() {
        // Types 1, 3 and 4 are never empty, even with no docids, since they change the tag itself.
        return type == 2 && isEmpty(addedDocids) && isEmpty(removedDocids);
    }

    /**
     * Folds a later action on the same tag into this one: its docids win over this one's, a
     * delete or rename replaces an add or remove, and the newest name is kept.
     */
    void merge(TagAction later, boolean unused) {
        // A delete always wins; a rename after a create keeps type 1, so the tag is logged as
        // created under its newest name.
        if (later.type == 3 || (later.type == 4 && type == 2)) {
            type = later.type;
        }
        tag = later.tag;
        // A docid added later leaves the removed list, and one removed later leaves the added
        // list; e.g. removed {7} with a later add of {7} gives added {7}, removed {}.
        addedDocids = move(later.addedDocids, removedDocids, addedDocids);
        removedDocids = move(later.removedDocids, addedDocids, removedDocids);
    }

    /** Takes the docids of {@code from} out of {@code other} and into {@code to}; returns to. */
    private static LongVector move(LongVector from, LongVector other, LongVector to) {
        if (isEmpty(from)) return to;
        // Created only when there is something to move, so an unused list stays null.
        if (to == null) to = new LongVector(from.size());
        for (int i = 0; i < from.size(); i++) {
            long d = from.elementAt(i);
            if (other != null) other.removeElement(d);
            // Skipping docids already present keeps the list free of duplicates and in descending
            // order.
            if (!to.contains(d)) to.insertElementDescending(d);
        }
        return to;
    }

    /** The next action of a tag log, or null at its end. */
    static TagAction readFromLog(PushbackReader r) throws IOException {
        return TagSXParser.doIt(r);
    }

    /** The action as a log record, which TagSXParser reads back. */
    String toLogString() {
        AList a = new HashtableAList();
        // A type 2 action with both lists set is written as add, with its removed docids still in
        // the record; with neither set it is written as nop.
        String op = type == 1 ? OP_CREATE : type == 3 ? OP_DELETE : type == 4 ? OP_RENAME
            : !isEmpty(addedDocids) ? OP_ADD : !isEmpty(removedDocids) ? OP_REMOVE : OP_NOP;
        a.putString(KEY_OP, op);
        a.putString(KEY_TAGNAME, tag);
        a.putString(KEY_ID, String.valueOf(id));
        a.putStringArray(KEY_ADDED, strings(addedDocids));
        a.putStringArray(KEY_REMOVED, strings(removedDocids));
        return new SXAList().toSX(a) + "\n";
    }

    private static String[] strings(LongVector v) {
        // A null list is written as an empty array.
        String[] s = new String[v == null ? 0 : v.size()];
        for (int i = 0; i < s.length; i++) s[i] = String.valueOf(v.elementAt(i));
        return s;
    }
}
