package st.ata.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import st.ata.util.X;

/** 
 * <code>ExposedBufferedInputStream</code> is an
 * InputStream that keeps its data in a buffer that
 * subclasses may access.
 *
 * Instances of this class contain an internal buffer described
 * by three fields, <code>buf</code>, <code>start</code>, and 
 * <code>end</code>.  This buffer contains bytes read from a 
 * source. The bytes between index <code>start</code> (inclusive) 
 * and index <code>end</code> (exclusive) have been read from 
 * the source but not yet consumed.  Bytes outside of this range 
 * should be considered invalid.  The <code>pos</code> field 
 * contains the index of the current read location, and should 
 * always remain between start and end. Two methods, <code>bytesRemaining</code>
 * and <code>fill</code> are offered to provide convenience, 
 * but should be helpful for subclasses.
 */
public abstract class ExposedBufferedInputStream
  extends InputStream {
  
  /** 
   * A field containing the index of the buffer currently being read.
   * The <code>fill</code> method updates this value, so generally
   * access via <code>bytesRemaining</code> should be more convenient.
   * 
   * @see st.ata.io.ExposedBufferedInputStream#fill()
   */
  public int pos;

  /** 
   * A field containing the start of valid data in <code>buf</code>.
   * This field should be considered read-only.
   */
  public int start;

  /** 
   * This buffer contains bytes read from a source.
   * The <code>start</code> field contains the start of the data, wile
   * the <code>end</code> field points to the end, with <code>pos</code>
   * pointing to the current character to be written/read.
   */
  public byte[] buf;

  /** 
   * A field containing the index after the end of valid data in <code>buf</code>
   * This field should be considered read-only.
   */
  public int end;

  /**
   * @return the number of bytes remaining in the buffer, or zero if
   * there are no bytes remaining.
   */
  public final int bytesRemaining() {
    return end - pos;
  }

  /**
   * @return the number of available bytes. This method may return 0.
   * @exception  IOException  if an I/O error occurs.
   * @see java.io.InputStream#available()
   */
  public int available()
    throws IOException {
    return bytesRemaining();
  }

  /**
   * Reads the next byte of data from this input stream.
   *
   * This method blocks until input data is available, 
   * the end of the stream is detected, or an exception 
   * is thrown.
   *
   * @return     the next byte of data, or <code>-1</code> if the end of the
   *             stream is reached.
   * @exception  IOException  If this stream has not been open
   *             or an I/O error occurs.
   */
  public int read()
    throws IOException {
    // A negative pos marks a closed stream.
    if (pos < 0) {
      throw new IOException("Trying to read a closed file");
    }
    // A read only refills when the buffer is fully consumed; fill() returning false means end of
    // stream.
    if ((pos == end) && !fill()) {
      return -1;
    }
    int result = buf[pos++] & 0xff;
    return result;
  }

  /**
   * Reads up to <code>len</code> bytes into the specified
   * <code>byte</code> array starting at the given <code>offset</code>
   *
   * This method blocks until input data is available, 
   * the end of the stream is detected, or an exception 
   * is thrown.
   *
   * @param b byte array to copy data into
   * @param off offset to start copying into
   * @param len maximum number of bytes to copy
   * @return     the number of bytes read, or <code>-1</code> if the end of the
   *             stream is reached before reading any bytes.
   * @exception  IOException  If this stream has not been open
   *             or an I/O error occurs.
   */
  public int read(byte[] b, int off, int len)
    throws IOException {
    X.checkargs(len >= 0);
    X.checkargs(off >= 0);

    // A zero-length request returns 0 without calling fill, even at end of stream.
    if (len == 0) {
      return 0;
    }
    int result = 0;
    do {
      // Copies whatever is buffered, then refills until len is satisfied or fill reports end of
      // data.
      int l = Math.min(len, bytesRemaining());
      if (l > 0) {
        System.arraycopy(buf, pos, b, off, l);
        len -= l;
        result += l;
        off += l;
        pos += (int) l;
      }

    } while (len > 0 && fill());

    // -1 only when nothing could be copied at all.
    return (result == 0 ? -1 : result);
  }

  /** 
   * Skip up to the given number of bytes
   * Since the current method will automatically fill its buffer as
   * required, this method will never return 0 unless the number
   * to skip is zero or negative, or the stream has run out of data.
   *
   * @param n the number of bytes to skip
   * @return the number of bytes actually skipped.
   * @exception  IOException  If this stream has not been open
   *             or an I/O error occurs.
   */
  public long skip(long n)
    throws IOException {
    // Non-positive n skips nothing and returns 0 without touching the buffer.
    long result = 0;
    if (n > 0) {
      do {
        // l never exceeds the int bytesRemaining(), so the cast to int cannot overflow.
        long l = Math.min(n, bytesRemaining());
        n -= l;
        result += l;
        pos += (int) l;

      } while (n > 0 && fill());
    }
    return result;

  }

  /**
   * Write the remaining bytes from this ExposedBufferedInputStream
   * into the given stream o
   * 
   * This method shortcuts the {@link java.io.InputStream#read} method
   * in favour of writing directly from the buffer. 
   *
   * @param o The stream to write the available data into
   * @return the number of bytes written
   * @exception  IOException  If this stream has not been open
   *             or an I/O error occurs.
   * @throws NullPointerException if o is null
   * @see java.io.OutputStream#write(byte[],int,int)
   */
  public int write(OutputStream o)
    throws IOException {
    // Writes only what is currently buffered; it never calls fill().
    int l = bytesRemaining();
    if (l > 0) {
      o.write(buf, pos, l);
      pos += l;
    }
    return l;
  }
  
  /**
   * Exhaust the remaining bytes from this ExposedBufferedInputStream
   * into the given stream o
   * 
   * This method shortcuts the {@link java.io.InputStream#read()} method
   * in favour of writing directly from the buffer. 
   * 
   * The stream is left empty after this call.
   *
   * @param o the stream to write the remaining data into
   * @return the number of bytes written
   * @exception  IOException  If this stream has not been open
   *             or an I/O error occurs.
   * @throws NullPointerException if o is null
   * @see java.io.OutputStream#write(byte[],int,int)
   */
  public long copyInto(OutputStream o)
    throws IOException {
    long result = 0;
    // Writes the buffer before the first fill, so already-buffered bytes are not lost; stops when
    // fill reports end of data.
    do {
      result += (long) write(o);
    } while (fill());
    return result;
  }

  /**
   * Implementations must reset pos/start/end to the new data and return false at end of stream.
   */
  protected abstract boolean fill()
    throws IOException;

}
