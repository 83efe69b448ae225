/*
 * Base for fixed-size binary records: a subclass gives the byte size and decodes the raw bytes.
 * load seeks to an offset, reads exactly that many bytes and passes them to read.
 */
package st.ata.mc.exim.olex;

import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class Reader {
  public abstract void read(byte[] data);

  public abstract int sizeOf();

  public void load(RandomAccessFile is) throws IOException {
    load(is, is.getFilePointer());
  }

  public void load(RandomAccessFile is, long addr) throws IOException {
    // An offset at or beyond the file's end is rejected before seeking.
    if (addr >= is.length()) {
      throw new IOException("Bad seek: File Length :" +
        is.length() + " Seek pos :" + addr);
    }
    is.seek(addr);
    byte[] data = new byte[sizeOf()];
    int l = is.read(data);
    // A short read, including one at end of file, counts as failure. read is called only with a
    // full buffer.
    if (l != sizeOf()) {
      throw new IOException("Unable to read " + sizeOf() + " bytes.");
    }
    read(data);
  }
}
