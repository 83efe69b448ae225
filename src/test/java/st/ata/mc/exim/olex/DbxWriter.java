package st.ata.mc.exim.olex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import st.ata.util.X;

/**
 * Writes dbx files laid out as the public description of the format has them (see DBXReader):
 * a Folders.dbx of folders or a mail dbx of messages, whose text goes in chains of 0x200-byte
 * blocks, with at most perNode items in a node of the index tree.
 */
public class DbxWriter {

    private byte[] mBytes = new byte[0x24BC];
    private final Vector mItems = new Vector();
    private final int mPerNode;

    public DbxWriter(boolean folders, int perNode) {
        X.encodeInt(mBytes, 0, 0xFE12ADCF);
        X.encodeInt(mBytes, 4, folders ? 0x6F74FDC6 : 0x6F74FDC5);
        mPerNode = perNode;
    }

    /** Adds a folder of Folders.dbx; fname may be null. */
    public DbxWriter folder(int id, int parent, String name, String fname) {
        return item(new Object[] {0, id, 1, dword(parent), 2, string(name), 3, fname == null ? null : string(fname)});
    }

    /** Adds a message with these flags. */
    public DbxWriter mail(int flag, String message) {
        byte[] text = message.getBytes(StandardCharsets.ISO_8859_1);
        int first = 0;
        // Each block has a 16-byte header: own offset, size 0x200, bytes used and, at 12, the next
        // block; an empty message makes no block and leaves first at 0.
        for (int at = 0, previous = 0; at < text.length; at += 0x200) {
            int block = alloc(16 + 0x200);
            int length = Math.min(0x200, text.length - at);
            X.encodeInt(mBytes, block, block);
            X.encodeInt(mBytes, block + 4, 0x200);
            X.encodeInt(mBytes, block + 8, length);
            System.arraycopy(text, at, mBytes, block + 16, length);
            if (previous == 0) {
                first = block;
            } else {
                X.encodeInt(mBytes, previous + 12, block);
            }
            previous = block;
        }
        byte[] time = new byte[8];
        // The count of 100-nanosecond ticks between the Windows FILETIME base and the Unix epoch.
        X.encodeLong(time, 0, 116444736000000000L);
        return item(new Object[] {1, dword(flag), 4, dword(first), 0x12, time});
    }

    /** Writes the file, with its index tree (each node is written before mBytes is taken). */
    public void write(File f) throws Exception {
        X.encodeInt(mBytes, 0xC4, mItems.size());
        // node grows mBytes, so the tree is built before the file is written; with no items the
        // root is 0.
        int root = mItems.isEmpty() ? 0 : node(0, mItems.size(), 0);
        X.encodeInt(mBytes, 0xE4, root);
        Files.write(f.toPath(), mBytes);
    }

    private int alloc(int size) {
        // New space starts at the old length, and Arrays.copyOf fills it with zeros, so unwritten
        // fields such as the last block's next pointer are 0.
        int at = mBytes.length;
        mBytes = Arrays.copyOf(mBytes, at + size);
        return at;
    }

    private static byte[] dword(int v) {
        byte[] b = new byte[4];
        X.encodeInt(b, 0, v);
        return b;
    }

    private static byte[] string(String s) {
        // Strings are stored NUL-terminated.
        return (s + "\0").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** An indexed-info record of attribute, value pairs: an Integer goes in directly, bytes as data. */
    private DbxWriter item(Object[] attrs) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] ints = new byte[2 * attrs.length];
        int n = 0;
        for (int i = 0; i < attrs.length; i += 2) {
            int attr = ((Integer) attrs[i]).intValue();
            if (attrs[i + 1] instanceof Integer) {
                // A direct value goes in the upper 24 bits with 0x80 set, so it must fit in 24
                // bits; other values give their offset into the data. Null values are left out,
                // and n counts only those written.
                X.encodeInt(ints, 4 * n++, attr | 0x80 | ((Integer) attrs[i + 1]).intValue() << 8);
            } else if (attrs[i + 1] != null) {
                X.encodeInt(ints, 4 * n++, attr | data.size() << 8);
                data.writeBytes((byte[]) attrs[i + 1]);
            }
        }
        // Record: own offset, size of index and data, index count in byte 10, then the index ints
        // and the data.
        int at = alloc(12 + 4 * n + data.size());
        X.encodeInt(mBytes, at, at);
        X.encodeInt(mBytes, at + 4, 4 * n + data.size());
        mBytes[at + 10] = (byte) n;
        System.arraycopy(ints, 0, mBytes, at + 12, 4 * n);
        System.arraycopy(data.toByteArray(), 0, mBytes, at + 12 + 4 * n, data.size());
        mItems.add(Integer.valueOf(at));
        return this;
    }

    /**
     * Writes a node for items from..to: when they are more than perNode, the first perNode go to
     * the node's own child, the next is its one entry and the rest go to that entry's child.
     */
    private int node(int from, int to, int parent) {
        // Node layout: own offset, left child at 8, parent at 12, entry count at 0x11, items under
        // the left child at 0x14, then 12-byte entries of item, child and items under that child.
        int at = alloc(0x27C);
        X.encodeInt(mBytes, at, at);
        X.encodeInt(mBytes, at + 12, parent);
        // With perNode 1 and three items, node(0, 3) has item 1 as its one entry, node(0, 1) as
        // left child and node(2, 3) as that entry's child.
        int first = to - from > mPerNode ? from + mPerNode : from;
        int last = to - from > mPerNode ? first + 1 : to;
        if (first > from) {
            int child = node(from, first, at);
            X.encodeInt(mBytes, at + 8, child);
            X.encodeInt(mBytes, at + 0x14, first - from);
        }
        for (int i = first; i < last; i++) {
            X.encodeInt(mBytes, at + 0x18 + 12 * (i - first), ((Integer) mItems.get(i)).intValue());
        }
        if (last < to) {
            int child = node(last, to, at);
            X.encodeInt(mBytes, at + 0x18 + 4, child);
            X.encodeInt(mBytes, at + 0x18 + 8, to - last);
        }
        // The count is one byte, so a node holds at most 255 entries.
        mBytes[at + 0x11] = (byte) (last - first);
        return at;
    }
}
