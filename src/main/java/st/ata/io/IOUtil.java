package st.ata.io;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;

/**
IOUtil
<p>General I/O utility routines
*/

public class IOUtil {

  public IOUtil() {}
  /** 
  Copy the contents of the given in stream to the out stream, reading until EOF of the
  in stream is detected.
  
  @param in the stream from which data is read
  @param out to which data is written
  @throws FileReadException if an read error occurs
  @throws FileWriteException if a write error occurs
  @throws NullPointerException if either stream is null
  @return the number of bytes copied
  */
  public static int copy(InputStream in, OutputStream out) {
    byte[] buf = new byte[8192];
    int result = 0;
          
    try {
    // Stops on a read of 0 as well as end of stream; write and read failures are rethrown as
    // distinct exceptions.
    for(int read;(read = in.read(buf))>0;) {            
        try {
            out.write(buf, 0, read);
            result += read;
        } catch (IOException e) {
            throw new FileWriteException(0, e, "out");
        }
    }
    } catch(IOException e) {
        throw new FileReadException(0, e, "in");
    }
    return result;
  }
  
  
  /** 
  Compare the contents of the given in streams to the corresponding bytes in the other in stream, reading until EOF of the
  second in stream is detected.
  
  @param in1 the stream to read the first set of comparison bytes from
  @param in2 the stream to read the second set of comparison bytes from
  @throws IOException if an read error occurs
  @return true if both streams have identical data, false otherwise (including that
  if they have different lengths)
  @throws NullPointerException if either stream is null
  */
  public static boolean compare(InputStream in1, InputStream in2) throws IOException {
    byte[] buf1 = new byte[8192];
              
    for(int read;(read = in1.read(buf1))>0;) {            
        // A single read of in2 must return exactly as many bytes as in1 did; a short read counts
        // as a mismatch.
        byte[]buf2 = new byte[read]; 
        if (in2.read(buf2)!=read) {
            return false;
        }
        for (int i=0;i<buf2.length;i++) {
            if (buf1[i]!=buf2[i]) {
                return false;
            }
        }
    }
    // both streams at EOF?
    return (in2.read()==-1);
  }
  
  /** 
  Copy the contents of the given in File to the given out File
  
  @param in the file to copy
  @param out the destination file
  @throws FileNotFoundException if the specified in file is not found
  @throws IOException if an write error occurs
  @throws NullPointerException if either stream is null
  @return the number of bytes copied
  */
  public static int copy(File in, File out) 
          throws IOException {
    // If copy throws, neither stream is closed.
    FileInputStream i = new FileInputStream(in);
    FileOutputStream o = new FileOutputStream(out);
    int result = copy(i, o);
    i.close();
    o.close();
    return result;
  }
  

  /**
  @return <code>File</code> file object representing a unique temporary empty file
  @throws <code>IOException</code> if failed to get a temporary file.
  */
  public static File getTempFile() throws IOException {
      String dateStr = Long.toString(System.currentTimeMillis());

      // The current time is used only as the file name prefix; createTempFile makes the name
      // unique.
      File file = File.createTempFile(dateStr, "tmp");
      return file;
  }
  /**
  This method encodes dat according to the base64 algorythm.
  @param <code>byte[] bytearray</code> data which is to be encoded in base64.
  @throws <code>IOException</code> if somethng goes wrong while accessing the file system.
  @return <code>byte[]</code> data encoded according to base64.
  */
  public static byte[] base64Encode(byte[] bytearray) throws IOException
  {
    File input = File.createTempFile("input", null);
    File output = File.createTempFile("output", null);
    
    FileOutputStream fos = new FileOutputStream(input);
    fos.write(bytearray);
    fos.flush();
    fos.close();
    
    Base64Encoder.encode(input, output);
    
    FileInputStream fis = new FileInputStream(output);
    // available() on a file stream is used as the file length, and one read() fills the array.
    int available = fis.available();
    byte[] encoded = new byte[available];
    fis.read(encoded);
    fis.close();
    
    input.delete();
    output.delete();
    
    return encoded;
  }
  
  /**
   * Skips until the specified character sequence is found in the given stream (or EOFException if not found)
   * @param is
   * @param pattern
   * @return number of bytes skipped until the given pattern (pattern itself too)
   */
  public static int skipTill(InputStream is, final byte[] pattern) throws IOException{
    int len = pattern.length;
    assert len>=1:new StringBuffer().append("len:").append(len).toString();
    // The pushback capacity equals the pattern length, enough to return the len-1 bytes compared
    // after a first-byte match.
    PushbackInputStream pis = new PushbackInputStream(is, pattern.length);
    byte[] cmp = new byte[len-1];
    int bytesSkipped = 0;
    for(;;) {
        // Each loop finds the next occurrence of the first pattern byte; the count includes that
        // byte.
        bytesSkipped += skipTill(pis, pattern[0]);
        if (len==1) {
            return bytesSkipped;
        } else {
            if (pis.read(cmp)!=cmp.length) {
                throw new EOFException(new StringBuffer().append("Unable to find pattern ")
                        .append(new String(pattern)).toString());
            } else if (compare(cmp, 0, pattern, 1, cmp.length)) {
                bytesSkipped += cmp.length;
                return bytesSkipped;
            } else {
                // On mismatch the bytes go back so a match starting inside them is not missed,
                // e.g. "aab" in "aaab".
                pis.unread(cmp);
            }
        }
    }
  }
  public static int skipTill(InputStream is, final byte c) throws IOException{
    int read;
    int bytesSkipped = 0;
    do {
        if ((read = is.read())==-1) {
            throw new EOFException(new StringBuffer().append("Unable to find sentinel [").append((char)c)
                    .append("]").toString());
        }
        bytesSkipped++;
    } while (read != (c & 0xff));
    return bytesSkipped;
  }
  public static boolean compare(byte[] b1, int b1Pos, byte[] b2, int b2Pos, int len) {
    assert b1 != null && b2 != null;
    // Positions must fall before the last element, so a match of the final byte alone trips the
    // assertion when enabled.
    assert b1Pos < b1.length-1 && b2Pos < b2.length-1 : new StringBuffer().append("1pos:").append(b1Pos)
                  .append(" b1Len:").append(b1.length)
                  .append(" 2pos:").append(b2Pos)
                  .append(" b2Len:").append(b2.length).toString();
    assert b1Pos+len <=b1.length && b2Pos+len <=b2.length : new StringBuffer().append("1pos:").append(b1Pos)
                  .append(" b1Len:").append(b1.length)
                  .append(" 2pos:").append(b2Pos)
                  .append(" b2Len:").append(b2.length).toString();
    for (int i=0;i<len;i++) {
      if (b1[b1Pos+i]!=b2[b2Pos+i]) {
        return false;
      }
    }
    return true;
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
