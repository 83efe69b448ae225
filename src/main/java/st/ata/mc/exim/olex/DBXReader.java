package st.ata.mc.exim.olex;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import st.ata.util.X;

/**
 * Reads dbx files, following the public description of the format. The file header holds the
 * magic 0xFE12ADCF and a second dword telling a mail dbx from Folders.dbx, the item count at
 * 0xC4 and the offset of the root node of the index tree at 0xE4. A tree node is 0x27C bytes:
 * its own offset, at 8 the offset of the node holding the items before its own, at 0x11 its
 * entry count, and from 0x18 up to 51 entries of 12 bytes: an item's offset, the offset of the
 * node holding the items after it, and the count of those. An item's indexed-info record has a
 * 12-byte header (its own offset, the length of what follows, at 0xA the number of attributes),
 * then a dword per attribute: the attribute number in the low byte, and in the upper three bytes
 * the value itself when the number has bit 0x80 set, or else the offset of the value in the
 * data that follows the attribute dwords.
 */
class DBXReader {

    private static final int MAGIC = 0xFE12ADCF;
    private static final int MAIL = 0x6F74FDC5;
    private static final int FOLDERS = 0x6F74FDC6;
    private static final int HEADER_SIZE = 0xE8;
    private static final int NODE_SIZE = 0x27C;

    /** A record of a given size, loaded by Reader. */
    private static class Bytes extends Reader {
        private final int mSize;
        byte[] mData;

        Bytes(int size) {
            mSize = size;
        }

        public int sizeOf() {
            return mSize;
        }

        public void read(byte[] data) {
            mData = data;
        }
    }

    /** The size bytes at addr. */
    static byte[] read(RandomAccessFile file, long addr, int size) throws IOException {
        Bytes b = new Bytes(size);
        b.load(file, addr);
        return b.mData;
    }

    /**
     * Reads the header and the index tree of a dbx file.
     *
     * @return null when the file is not a mail dbx or Folders.dbx
     */
    static DBXInfo open(RandomAccessFile file) throws IOException {
        // A file too short for the header is rejected like one with the wrong magic or type.
        byte[] header = file.length() < HEADER_SIZE ? null : read(file, 0, HEADER_SIZE);
        if (header == null || X.decodeInt(header, 0) != MAGIC
            || (X.decodeInt(header, 4) != MAIL && X.decodeInt(header, 4) != FOLDERS)) {
            // On rejection the file is closed here; on success it stays open and is held by the
            // returned DBXInfo.
            file.close();
            return null;
        }
        DBXInfo dbx = new DBXInfo();
        dbx.mFile = file;
        dbx.mType = X.decodeInt(header, 4) == MAIL ? Olex.DBX_TYPE_EMAIL : Olex.DBX_TYPE_FOLDER;
        dbx.mIndexCount = X.decodeInt(header, 0xC4);
        // The header count sizes the slots; walk fills one slot per tree entry, so the tree must
        // hold exactly this many items.
        dbx.mIndexes = new int[dbx.mIndexCount];
        // A root offset of 0 is an empty tree, and every slot then stays 0.
        if (X.decodeInt(header, 0xE4) != 0) {
            walk(dbx, X.decodeInt(header, 0xE4), 0);
        }
        return dbx;
    }

    /** Puts the item offsets under the node at mIndexes[n...] in order; returns the next n. */
    private static int walk(DBXInfo dbx, int node, int n) throws IOException {
        // In-order walk: the subtree of earlier items first, then each entry followed by the
        // subtree of items after it, which gives index order.
        byte[] b = read(dbx.mFile, node, NODE_SIZE);
        if (X.decodeInt(b, 8) != 0) {
            n = walk(dbx, X.decodeInt(b, 8), n);
        }
        // The entry count is one unsigned byte, read with & 0xff so counts above 127 stay
        // positive.
        for (int i = 0; i < (b[0x11] & 0xff); i++) {
            int entry = 0x18 + 12 * i;
            dbx.mIndexes[n++] = X.decodeInt(b, entry);
            if (X.decodeInt(b, entry + 4) != 0) {
                n = walk(dbx, X.decodeInt(b, entry + 4), n);
            }
        }
        return n;
    }

    /**
     * Reads an item: a FolderStruct from Folders.dbx (attributes 0 id, 1 parent id, 2 name, 3
     * file name), an EmailStruct from a mail dbx (1 flags, 4 offset of the first text block, 0x12
     * time received), whose message text is found only when flags has Olex.DBX_FLAG_BODY.
     */
    static Object item(DBXInfo dbx, int index, int flags) throws IOException {
        int addr = dbx.mIndexes[index];
        byte[] header = read(dbx.mFile, addr, 12);
        // The attribute count is one unsigned byte, so at most 255 attributes.
        int count = header[0xA] & 0xff;
        // The record body follows the 12-byte header; its length is the header's second dword.
        byte[] b = read(dbx.mFile, addr + 12L, X.decodeInt(header, 4));
        boolean folders = dbx.mType == Olex.DBX_TYPE_FOLDER;
        FolderStruct folder = new FolderStruct();
        EmailStruct email = new EmailStruct();
        folder.num = index;
        for (int i = 0; i < count; i++) {
            // Offsets count from the end of the attribute dwords, hence 4 * count; e.g. 3
            // attributes and offset 5 give byte 17 of b. Only indirect values use this.
            int data = 4 * count + (X.decodeInt(b, 4 * i) >>> 8);
            // Bit 0x80 is masked out so direct and indirect forms share a case; 0x100 keeps
            // Folders.dbx attributes apart from mail ones, and unknown attributes are skipped.
            switch ((b[4 * i] & 0x7f) | (folders ? 0x100 : 0)) {
                case 0x100: folder.id = number(b, i, count); break;
                case 0x101: folder.parentid = number(b, i, count); break;
                case 0x102: folder.name = string(b, data); break;
                case 0x103: folder.fname = string(b, data); break;
                case 0x01: email.flag = number(b, i, count); break;
                case 0x04: email.mBody = number(b, i, count); break;
                // The received time is always read from the data area, never as a direct value.
                case 0x12: email.date = X.decodeLong(b, data); break;
            }
        }
        if (folders) {
            return folder;
        }
        // associatedFile stays null unless the body was asked for and the item names a first
        // block; writeBody needs it set.
        if ((flags & Olex.DBX_FLAG_BODY) != 0 && email.mBody != 0) {
            email.associatedFile = dbx.mFile;
        }
        return email;
    }

    /** Attribute i's number: its value when direct, else the dword its value points at. */
    private static int number(byte[] b, int i, int count) {
        int value = X.decodeInt(b, 4 * i) >>> 8;
        // A direct value has only 24 bits; e.g. dword 0x00012381 is attribute 1 with value 0x123.
        return (b[4 * i] & 0x80) != 0 ? value : X.decodeInt(b, 4 * count + value);
    }

    /** The zero-ended string at off. */
    private static String string(byte[] b, int off) {
        int end = off;
        // The string must end with a zero byte inside b.
        while (b[end] != 0) {
            end++;
        }
        // ISO-8859-1 maps each byte to one char, so no byte is rejected or changed.
        return new String(b, off, end - off, StandardCharsets.ISO_8859_1);
    }
}
