/*
 * Keeps bounded undo and redo histories of tag changes. Each entry is an AList of docids with
 * per-document additions and removals, plus the two messages to show. modifyTags records an entry
 * supplied by the caller and clears the redo history. undoLast and redoNext pop the newest entry
 * and apply it through the repository in one transaction. Each then pushes its mirror image, with
 * additions and removals swapped, onto the other stack. The static findDifference helpers build
 * the per-document addition and removal arrays at a given position.
 */
package st.ata.mc.applimpl;

import java.util.Arrays;
import java.util.LinkedList;

import st.ata.mc.error.MailClientException;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class UndoRedo {

    private static final String UNDO_MESSAGE = "UndoMessage";
    private static final String REDO_MESSAGE = "RedoMessage";
    /**
     * Each stack holds at most 15 entries; add drops the oldest one when the limit is reached.
     */
    private final static int UNDO_DEPTH = 15;
    private final LinkedList mRedoStack;
    private final LinkedList mUndoStack;


    private final Repository mRep;

    public UndoRedo(Repository ds) {
        mRep = ds;
        mRedoStack = new LinkedList();
        mUndoStack = new LinkedList();
    }

    private AList undo(AList info) {
        String[] mids = info.getStringArray("docids");
        String[][] additions = info.getStringArrayArray("additions");
        String[][] removals = info.getStringArrayArray("removals");

        long[] docids = new long[mids.length];
        for (int i = 0; i < mids.length; i++) {
           // Every id is parsed before the transaction begins, so a malformed docid throws
           // MailClientException without touching any tags.
           docids[i] = parseDocid(mids[i]);
        }
        // One transaction covers all documents; additions[i] and removals[i] must line up with
        // docids[i], and each document is changed by its own modifyTags0 call.
        mRep.beginTransaction(TransactionData.CHANGETAGS);
        for (int i = 0; i < docids.length; i++) {
            mRep.modifyTags0(new long[]{docids[i]}, additions[i], removals[i], null);
        }
        mRep.commit();

        AList result = new HashtableAList();
        result.putStringArray("docids", mids);
        // Don't Change the order here
        result.putStringArrayArray("additions", removals);
        result.putStringArrayArray("removals", additions);
        return result;
    }

    public void modifyTags(AList list, String undoMsg, String redoMsg) {
        // The list itself is stored and gains the two message keys; any new change makes the
        // earlier redo entries meaningless, hence the clear.
        addMessage(list, undoMsg, redoMsg);
        add(mUndoStack, list);
        mRedoStack.clear();
    }

    public String undoLast() {
        if (!isUndoAvailable()) return "Nothing to Undo";
        // The entry is removed before it is applied, so an exception from undo leaves it on
        // neither stack.
        AList undo = (AList) mUndoStack.removeLast();
        AList redo = undo(undo);
        String undoMsg = undo.getString(UNDO_MESSAGE);
        String redoMsg = undo.getString(REDO_MESSAGE);
        // Both messages carry over, so the redo entry shows the same texts as the original change.
        addMessage(redo, undoMsg, redoMsg);
        add(mRedoStack, redo);
        return undoMsg;
    }

    public String redoNext() {
        if (!isRedoAvailable()) return "Nothing to Redo";
        AList redo = (AList) mRedoStack.removeLast();
        AList undo = undo(redo);
        String undoMsg = redo.getString(UNDO_MESSAGE);
        String redoMsg = redo.getString(REDO_MESSAGE);
        addMessage(undo, undoMsg, redoMsg);
        add(mUndoStack, undo);
        // Returns the redo message, where undoLast returns the undo message.
        return redoMsg;
    }

    public boolean isUndoAvailable() {
        return mUndoStack.size() > 0;
    }

    boolean isRedoAvailable() {
        return mRedoStack.size() > 0;
    }

    String getUndoMessage() {
        // getLast throws on an empty stack, so callers check isUndoAvailable first; getRedoMessage
        // likewise needs isRedoAvailable.
        AList redo = (AList) mUndoStack.getLast();
        return redo.getString(UNDO_MESSAGE);
    }

    String getRedoMessage() {
        AList redo = (AList) mRedoStack.getLast();
        return redo.getString(REDO_MESSAGE);
    }

    void reset() {
        mUndoStack.clear();
        mRedoStack.clear();
    }

    private static void addMessage(AList list, String undoMsg, String redoMsg) {
        list.putString(UNDO_MESSAGE, undoMsg);
        list.putString(REDO_MESSAGE, redoMsg);
    }

    private static void add(LinkedList stack, AList list) {
        // Dropping from the front keeps the newest entry at the end, where removeLast and getLast
        // read it.
        if (stack.size() == UNDO_DEPTH) {
            stack.removeFirst();
        }
        stack.addLast(list);
    }

    /**
     * Sorts both arrays in place, then merges them. Tags found only in oldTags are compacted to
     * the front of oldTags and become additions[pos]. Tags found only in newTags become
     * removals[pos] in the same way. E.g. old {a,b,c} and new {b,d} give additions {a,c} and
     * removals {d}.
     */
    public static void findDifference(String[] oldTags, String[] newTags, String[][] additions, String[][] removals, int pos) {
        Arrays.sort(oldTags);
        Arrays.sort(newTags);
        int i = 0, j = 0, k = 0, m = 0;
        while (i < oldTags.length && j < newTags.length) {
            int n = oldTags[i].compareTo(newTags[j]);
            if (n == 0) {
                i++;
                j++;
            } else if (n < 0) {
                oldTags[k++] = oldTags[i++];
            } else {
                newTags[m++] = newTags[j++];
            }
        }
        // After the merge at most one array has leftovers; all of them are unmatched and are kept.
        if (i < oldTags.length) {
            while (i < oldTags.length)
                oldTags[k++] = oldTags[i++];
        } else {
            while (j < newTags.length)
                newTags[m++] = newTags[j++];
        }
        // A trimmed copy is made only when some tags matched; otherwise the sorted input array
        // itself is stored.
        if (k < oldTags.length) {
            final String[] s = new String[k];
            System.arraycopy(oldTags, 0, s, 0, k);
            additions[pos] = s;
        } else {
            additions[pos] = oldTags;
        }
        if (m < newTags.length) {
            final String[] s = new String[m];
            System.arraycopy(newTags, 0, s, 0, m);
            removals[pos] = s;
        } else {
            removals[pos] = newTags;
        }
    }

    /**
     * Fills additions[pos] and removals[pos] with the tags whose flag is true; when assertions are
     * on, each tag array must match its flag array in length.
     */
    public static void findDifference(String[] additionTags, boolean[] additionData, String[] removalTags, boolean[] removalData,
                                      String[][] additions, String[][] removals, int pos) {

        assert removalTags.length == removalData.length : removalTags.length + "==" + removalData.length;
        assert additionTags.length == additionData.length : additionTags.length + "==" + additionData.length;
        difference(additionTags, additionData, additions, pos);
        difference(removalTags, removalData, removals, pos);
    }


    /**
     * Counts the selected tags first to size the result exactly, then fills it from the end, so
     * the chosen tags come out reversed; e.g. tags {a,b,c} with flags {true,false,true} give
     * {c,a}.
     */
    private static void difference(String[] tags, boolean[] data, String[][] results, int pos) {
        int count = 0;
        for (int i = 0; i < tags.length; i++) {
            
            if (data[i]) {
                count++;
            }
        }

        String[] chgs = new String[count];

        for (int i = 0; i < tags.length; i++) {
            if (data[i]) {
                count--;
                chgs[count] = tags[i];
            }
        }
        results[pos] = chgs;
    }

    private static long parseDocid(String docid) {
        try {
            return Long.parseLong(docid);
        } catch (NumberFormatException e) {
           // Wraps the parse failure with code 0.
           throw new MailClientException(0,e);
        }
    }
}
