package st.ata.mc.tagmgr;

import st.ata.mc.repository.UnknownDocumentException;

/**
 * Receives the operations of a tag log, in the order they were logged.
 */
interface LogSink {
    /**
     * Implementations may throw for a docid; TagDB's sink never does.
     */
    void addTag(int tagid, long[] docids) throws UnknownDocumentException;

    void removeTag(int tagid, long[] docids) throws UnknownDocumentException;

    void newTag(int tagid, String tag);

    void renameTag(int tagid, String newTag);

    void deleteTag(int tagid);
}
