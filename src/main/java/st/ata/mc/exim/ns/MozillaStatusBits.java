/*
 * Message status flags, each a distinct single bit, so flags combine with bitwise OR and are
 * tested with AND; 0x0040 is not assigned here.
 */
package st.ata.mc.exim.ns;

/**
 * Message flag bits used by Mozilla mail folders.
 */
public interface MozillaStatusBits {
    /**
     * For example, READ | REPLIED gives 0x0003.
     */
    final public static int MSG_FLAG_READ = 0x0001;

    final public static int MSG_FLAG_REPLIED = 0x0002;

    final public static int MSG_FLAG_MARKED = 0x0004;

    final public static int MSG_FLAG_EXPUNGED = 0x0008;

    final public static int MSG_FLAG_HAS_RE = 0x0010;

    final public static int MSG_FLAG_ELIDED = 0x0020;

    final public static int MSG_FLAG_OFFLINE = 0x0080;

    final public static int MSG_FLAG_WATCHED = 0x0100;

    final public static int MSG_FLAG_SENDER_AUTHED = 0x0200;

    final public static int MSG_FLAG_PARTIAL = 0x0400;

    final public static int MSG_FLAG_QUEUED = 0x0800;

    final public static int MSG_FLAG_FORWARDED = 0x1000;
}
