package st.ata.io;

import java.io.IOException;
import java.io.InputStream;

import st.ata.util.X;

/** 
 * <code>FilterBufferedInputStream</code> is an
 * InputStream that reads from a delegate InputStream
 * into its own buffer.
 */
public class FilterBufferedInputStream
    extends ExposedBufferedInputStream {

  private final InputStream mDelegate;
  
  private static final int DEFAULT_BUFFER_SIZE = 1024;
  
  public FilterBufferedInputStream(InputStream other) {
    this(other, DEFAULT_BUFFER_SIZE);
  }
  
  public FilterBufferedInputStream(InputStream other, int bufsize) {
    // A zero-size buffer would make fill() read zero bytes and never reach end of stream.
    X.checkargs(0<bufsize);
    X.checkargs(other!=null);
    mDelegate = other;
    buf = new byte[bufsize];
    end = start = pos = 0;
  }
  
  /**
   * Returns the number of bytes that can be read (or 
   * skipped over) from this input stream without blocking by 
   * the next caller of a method for this input stream. In this
   * implementation, the method returns the sum of the number of remaining
   * characters yet to be buffered in this instance and the number
   * of remaining bytes to be read from the delegate input stream.
   *
   * @return     an estimate of the number of bytes that can be read (or skipped
   *             over) from this input stream without blocking, or 0 when it 
   *             reaches the end of the input stream.
   * @exception  IOException  if an I/O error occurs.
   */
  public int available() throws IOException {
      // Adds the delegate's estimate, so the value can exceed what is buffered here.
      return bytesRemaining() + mDelegate.available();
  }

  protected boolean fill() throws IOException {
    // Refilling discards the whole buffer, so it is only valid once every buffered byte was
    // consumed.
    assert pos == end: String.format("pos:%d end:%d",pos,end);
    pos = start = 0;
    // A delegate read of 0 bytes returns true with an empty buffer; only -1 ends the stream.
    end = mDelegate.read(buf);
    if(end < 0) {
      end = 0;
      return false;
    }
    return true;
  }
  
  /**
   * Closes this filter input stream
   *
   * <p> This zeroes the internal buffer state of this instance of the
   * <code>FilterBufferedInputStream</code>, and closes its source input stream.
   *
   * @exception  IOException  if an I/O error occurs.
   */
  public void close()
    throws IOException {
    mDelegate.close();
    // Clearing the indices makes bytesRemaining() 0 after close.
    end = pos = start = 0;
  }
  
   static Class classForName(String name)
   {
     try
     {
     return Class.forName(name);
     } catch(ClassNotFoundException e)
     {
           throw new NoClassDefFoundError(e.getMessage());
     }

   }
}
