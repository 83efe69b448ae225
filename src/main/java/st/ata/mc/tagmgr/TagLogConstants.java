package st.ata.mc.tagmgr;

/**
 * The keys and op words of a tag log record (see TagManagerImpl).
 */
interface TagLogConstants {
    String KEY_OP = "op";
    String KEY_TAGNAME = "tagname";
    String KEY_ID = "id";
    String KEY_ADDED = "addeddocids";
    String KEY_REMOVED = "removeddocids";

    String OP_ADD = "add";
    String OP_REMOVE = "remove";
    String OP_NOP = "nop";
    /**
     * TagAction.getOp maps these words back to action types; any word it does not know reads as
     * type 2.
     */
    String OP_CREATE = "createId";
    String OP_DELETE = "deleteId";
    String OP_RENAME = "rename";
}
