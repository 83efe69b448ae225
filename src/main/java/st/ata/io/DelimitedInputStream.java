package st.ata.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import st.ata.util.Text;
import st.ata.util.X;

/**
 ** DelimitedInputStream presents a choice of different 
 ** delimiter patterns (modes) to read bytes, lines, tokens 
 ** from an InputStream. The delimiters form a optionally 
 ** dynamic set (controlled by push() and pop() operations).
 */
public class DelimitedInputStream
    extends InputStream {

  /**
   * Uses the default buffer of 8192 bytes; the buffer doubles on demand while scanning for a line
   * or delimiter.
   */
  public DelimitedInputStream(InputStream aInputStream) {
    this(aInputStream, mDefaultBufferSize);
  }

  /**
   * @param cd a preorder check routine for determining if a delimiter can complete
   from the available data
   */
  public DelimitedInputStream(InputStream aInputStream,
                              CheckDelimiterSuffix cd) {
    this(aInputStream);
    check = cd;
  }


  /**
   * The buffer starts out "consumed" (mPos == mLast == size) so the first read triggers a fill,
   * and the offset starts at -size so getCurrentOffset() reports 0 before any data is read.
   */
  public DelimitedInputStream(InputStream aInputStream, int aBufferSize) {
    mIn = aInputStream;
    init(aBufferSize);
    mDelims = new Delim[DELIM_COUNT];
    // Slot 0 is the base entry with no text; scan() sets it to the end of buffered data, and it is
    // FOUND only once the underlying stream returned less than a full buffer.
    mDelims[0] = new Delim(null, mLast, ST_UNKNOWN);
    mDelimCnt = 1;
  }


  /**
   * Reuses the existing buffer when the size matches, so flushInternal() discards contents without
   * allocating.
   */
  private void init(int aBufferSize) {
    if (mBuffer == null || aBufferSize != mBuffer.length) {
      mBuffer = new byte[aBufferSize];
    }
    mLast = aBufferSize;
    mPos = aBufferSize;
    mCurrentBufferOffset = -aBufferSize;
  }
   
  /**
   * Keeps the current buffer and its size but drops its contents and every pushed delimiter; bytes
   * already buffered from the previous stream are lost.
   */
  public void reset(InputStream aInputStream) {
    mIn = aInputStream;
    mDelims = new Delim[DELIM_COUNT];
    mDelims[0] = new Delim(null, mLast, ST_UNKNOWN);
    mDelimCnt = 1;
    mPos = mLast = mBuffer.length;
    mCurrentBufferOffset = -mBuffer.length;
  }
  
  /**
   * Closes this input stream and releases any system resources 
   * associated with the stream.
   *
   * <p> This method flushes and clears any bytes in the stream, 
   * but does not call the <code>close</code> method of the
   * underlying stream.
   *
   * @exception  IOException  if an I/O error occurs.
   * 
   * @see        st.ata.io.DelimitedInputStream#flush()
   */
  public void close() throws IOException {
    flush();
  }

  /**
   * Only succeeds while there is room before mPos; after a fill that moved data to index 0 nothing
   * can be pushed back.
   */
  public boolean pushBack(byte b) {
    if (mPos > 0) {
      mBuffer[--mPos] = b;
      return true;
    } else {
      return false;
    }
  }
  
  public void closeAll() throws IOException {
    mIn.close();
  }

  /** push a delimiter pattern upon an existing stack of delimiters.
   ** An InputStreams methods that return characters/lines/..
   ** are sensitive to the delimiters.
   */
  public void pushDelimiter(Text aText) {
    // Doubles the delimiter stack when full, e.g. 5 slots grow to 10.
    if (mDelims.length == mDelimCnt) {
      Delim[] newDelims = new Delim[mDelims.length * 2];
      System.arraycopy(mDelims, 0, newDelims, 0, mDelims.length);
      mDelims = newDelims;
    }
    Delim delim = new Delim(aText);
    // A new delimiter is searched only inside the region the delimiter below it still allows, so
    // nested delimiters never extend past an outer one.
    int end = mDelims[mDelimCnt - 1].loc;
    int state = mDelims[mDelimCnt - 1].state;
    scan(delim, end, state);
    mDelims[mDelimCnt++] = delim;
  }

  /**
   * Returns the current offset relative to the underlying InputStream.
   *
   * @return a long.
   */
  public long getCurrentOffset() {
    // mCurrentBufferOffset is the stream offset of mBuffer[0], so e.g. offset 8192 with mPos 10
    // gives 8202.
    return mPos + mCurrentBufferOffset;
  }
 
  /**
   * Flushes up to the current delimiter and pops it. If the delimiter 
   * was found, the stream is positioned after it and the same delimiter 
   * is scanned for again and pushed back onto the stack; otherwise it 
   * stays removed.
   * @return a boolean indicating if the delimiter was pushed again.
   * @throws IOException in case of an error from the underlying InputStream.
   */
  public boolean popAndMaybePushDelimiter() throws IOException {

    // Like popDelimiter, the base entry at slot 0 must stay.
    X.checkstate(mDelimCnt > 1, "No delimiter to pop");
	flush();
    Delim d = mDelims[--mDelimCnt];
    if (d.state == ST_FOUND) { // skip the delimiter and push it again
      // Steps over the matched delimiter text, plus the CR that preceded a delimiter starting with
      // LF.
      mPos += d.text.length();
      if (d.crSeen) mPos++;
      // Rescans from the new position within the bounds of the delimiter below, then restores the
      // popped slot so the same delimiter stays on top.
      scan(d, mDelims[mDelimCnt - 1].loc, mDelims[mDelimCnt - 1].state);
      mDelimCnt++; // match
      return true;
    }
    mDelims[mDelimCnt] = null;
    return false;
  }
  
  /** pop and discard an existing delimiter from the stack.
   ** A attempt to pop the bottom-most delimiter raises an 
   ** exception
   ** (return false if content at current offset 
   ** does not support the tail of the delimiter.).
   */
  public boolean popDelimiter() throws IOException {
    // The base entry at slot 0 must stay; popping it raises an exception.
    X.checkstate(mDelimCnt > 1, "No delimiter specified");
    flush();
    Delim d = mDelims[--mDelimCnt];
    mDelims[mDelimCnt] = null;
    // Only a FOUND delimiter is skipped over; ABSENT/PARTIAL/UNKNOWN leave the stream at the end
    // of the flushed region.
    if (d.state == ST_FOUND) {
      mPos += d.text.length();
      if (d.crSeen) {
        ++mPos;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Flushes this input stream and forces any buffered input bytes 
   * to be skipped from input.<p>
   * 
   * The <code>flush</code> method of <code>st.ata.io.DelimitedInputStream</code> just 
   * skips all buffered input, it does also not call the 
   * <code>flush</code> method of the underlying stream.
   *
   * @exception  IOException  if an I/O error occurs.
   */
  public void flush() throws IOException {
    // Discards everything up to the top delimiter, refilling while its state is PARTIAL or
    // UNKNOWN, since the match may lie beyond the buffered bytes.
    Delim delim = mDelims[mDelimCnt - 1];
    mPos = delim.loc;
    while (delim.state >= ST_PARTIAL) {
      fillAndScan(true, 0);
      mPos = delim.loc;
    }
  }

  // Flushes its internal buffer
  public void flushInternal() throws IOException {
    init(mBuffer.length);
  }

  /**
   * Reads the next byte of data from this delimited input stream.
   *
   * @return     the next byte of data, or <code>-1</code> if the end of 
   *             the stream is reached.
   * @exception  IOException  if an I/O error occurs.
   * @see        java.io.InputStream#read()
   */
  public int read() throws IOException {
    // Short cut for common check
    while (mPos >= mDelims[mDelimCnt - 1].loc) {
      // States FOUND and ABSENT mean the top delimiter's region is complete, so reaching it reads
      // as end of stream.
      if (mDelims[mDelimCnt - 1].state < ST_PARTIAL) {
        return -1;
      }
      // Expands the buffer if nothing has been consumed, so a delimiter longer than the free space
      // can still be located.
      fillAndScan(true, 0);
    }

    return mBuffer[mPos++] & 0xff;
  }

  /**
   * Reads some of the next bytes from this Delimited Inputstream, and flush the delimiter.
   * @return the number of bytes read/skipped.
   * @exception  IOException  if an I/O error occurs.
   * @see java.io.InputStream#read(byte[], int, int)
   */
  public int readFlush(byte[] aBuffer, int aStart, int aLen)
      throws IOException {
    // Once the buffered region up to the delimiter is exhausted, this reads straight from the
    // underlying stream, bypassing the buffer and delimiter scanning.
    int available = mDelims[mDelimCnt - 1].loc - mPos;

    if (available > 0) {
      int cnt = available > aLen ? aLen : available;

      if (cnt > 0) {
        System.arraycopy(mBuffer, mPos, aBuffer, aStart, cnt);
        mPos += cnt;
      }
      assert cnt <= aLen:new StringBuffer().append("cnt:").append(cnt)
            .append(" len:").append(aLen).toString();
      return (cnt);
    } else {
      return mIn.read(aBuffer, aStart, aLen);
    }
  }

  /**
   * Reads some of the next bytes from this Delimited Inputstream, and stops at delimiters.
   *
   * @return the number of bytes read or <code>-1</code> if the end of 
   *         the stream is reached.
   * @exception  IOException  if an I/O error occurs.
   * @see java.io.InputStream#read(byte[], int, int)
   */
  public int read(byte[] aBuffer, int aStart, int aLen)
      throws IOException {
    int nCopied = 0;

    for (;;) {
      int available = mDelims[mDelimCnt - 1].loc - mPos;
      int cnt = available > aLen ? aLen : available;

      if (cnt > 0) {
        System.arraycopy(mBuffer, mPos, aBuffer, aStart, cnt);
        nCopied += cnt;
        mPos += cnt;
      }
      // stop once the request is satisfied or the delimiter ends the data
      if ((cnt == aLen) || mDelims[mDelimCnt - 1].state < ST_PARTIAL) {
        break;
      }
      aStart += cnt;
      aLen -= cnt;
      fillAndScan(true, 0);
    }
    // -1 only when nothing was copied for a non-empty request, i.e. the delimiter region is used
    // up.
    return ((nCopied == 0) && (aLen != 0)) ? (-1) : nCopied;
  }

  private Text mRet = new Text();

  public Text readLine() throws IOException {
    return readLine(true);
  }

  /**
   * preserveOffset is the line start; when expand is false, fill keeps bytes from there onward
   * instead of growing the buffer.
   */
  private Text readLine(boolean expand) throws IOException {
    X.checkstate(mDelimCnt > 0, "No delimiter defined");
    //input: "jodie" 'CR' 'LF'
    //       "jodie" 'CR'
    //       "jodie" 'LF'
    //       "jodie" EOF
    int preserveOffset = mPos;

    for (;;) {
      // read line from an open stream:
      int loc = mDelims[mDelimCnt - 1].loc;
      int i;

      for (i = mPos; i < loc; ++i) {
        if (mBuffer[i] == '\n') {
          // A CR directly before the LF is dropped, but only if it belongs to this line (i >
          // mPos).
          int e = (mPos < i && mBuffer[i - 1] == '\r') ? i - 1 : i;
          // Returns the shared mRet; its contents are overwritten by the next readLine call.
          mRet.assign(mBuffer, mPos, e);
          mPos = i + 1;
          return mRet;
        }
      }

      // no newline, EOF or buffer full?
      if (mDelims[mDelimCnt - 1].state < ST_PARTIAL) {
        // No bytes left before the delimiter: end of input, so null instead of an empty line.
        if (mPos == i) {
          return null;
        }
        // A trailing CR at end of data is stripped, so "jodie" CR returns "jodie".
        int e = (mBuffer[i - 1] == '\r') ? i - 1 : i;
        mRet.assign(mBuffer, mPos, e);
        mPos = i;
        return mRet;
      }

      fillAndScan(expand, preserveOffset);
    }
  }

  /** 
   ** Reads the next line; same as {@link #readLine readLine}.
   */
  public Text readLineFlush() throws IOException {
    return readLine();
  }

  private void fillAndScan(boolean expand, int preserveOffset) throws IOException {
    fill(expand, preserveOffset);
    scan();
  }

  /**
   * When nothing was consumed (mPos == 0) the buffer must grow or be compacted from
   * preserveOffset; otherwise consumed bytes [0, mPos) are dropped by shifting the rest to the
   * front.
   */
  private void fill(boolean expand, int preserveOffset) throws IOException {
    if (mPos == 0) {
      if (expand) {
        byte[] newBuf = new byte[mBuffer.length * 2];

        X.log("DelimitedInputStream",Level.FINER,
              new StringBuffer().append("Buffer expands =")
                    .append(newBuf.length).toString());
        System.arraycopy(mBuffer, 0, newBuf, 0, mLast);
        mBuffer = newBuf;
      } else {
        System.arraycopy(mBuffer, preserveOffset, mBuffer, 0, mLast - preserveOffset);
        mPos = mLast - preserveOffset;
        mLast -= preserveOffset;
        mCurrentBufferOffset += preserveOffset;
        X.log("DelimitedInputStream",Level.FINER,
              new StringBuffer().append("inside fill").append(mPos).append(";").append(mLast).append(";")
                    .append(mCurrentBufferOffset).append(";").append(preserveOffset).toString());
        assert mPos >= 0 && mLast >= 0:new StringBuffer().append(mPos)
              .append(", ").append(mLast).toString();
      }
    } else {
      System.arraycopy(mBuffer, mPos, mBuffer, 0, mLast - mPos);
      // Shifting left by mPos advances the stream offset of mBuffer[0] by the same amount, keeping
      // getCurrentOffset() unchanged.
      mCurrentBufferOffset += mPos;
      mLast -= mPos;
      mPos = 0;
    }
    // A read of -1 or 0 leaves mLast unchanged; scan() then sees a non-full buffer and marks the
    // base as FOUND, which is how end of stream is signalled.
    int n = mIn.read(mBuffer, mLast, mBuffer.length - mLast);
    if (n > 0) {
      mLast += n;
    }
  }

  private void scan() throws IOException {
    // A buffer not filled to capacity means the underlying stream is exhausted, so the data end is
    // final.
    int state = mDelims[0].state = (mLast != mBuffer.length)
        ? ST_FOUND
        : ST_UNKNOWN;
    int loc = mDelims[0].loc = mLast;

    // Each delimiter is searched only up to the location of the one below it, and inherits its
    // final/non-final state.
    for (int i = 1; i < mDelimCnt; ++i) {
      scan(mDelims[i], loc, state);
      loc = mDelims[i].loc;
      state = mDelims[i].state;
    }
  }

  //try to find current delim inside [mPos, aEnd)
  private void scan(Delim aDelim, int aEnd, int aState) {
    int pos = mPos;
    int l = aDelim.text.length();
    // A delimiter beginning with LF also matches with a preceding CR, and crSeen records that the
    // CR must be skipped too.
    boolean lookForCR = aDelim.text.buf[aDelim.text.start] == '\n';

    for (int tail = pos + l; tail < aEnd; ++tail) {
      int i = pos;
      if (lookForCR && mBuffer[i] == '\r') {
        // A CR at the last position before aEnd cannot be followed by the delimiter yet, so the
        // match is deferred.
        if (tail == aEnd - 1) {
          // dont split the delimiter between the previous buffer and the succeeding new delimiter
          // at least don't now
          break;
        }
        aDelim.crSeen = true;
        i++;
      } else {
        aDelim.crSeen = false;
      }
      int j;
      for (j = aDelim.text.start; j < aDelim.text.end; ++j, ++i)
        if (mBuffer[i] != aDelim.text.buf[j])
          break;
      if (j == aDelim.text.end) {
        boolean valid = true;
        if (check != null) {
          int len = check.getSuffixLength();
          // When the suffix check needs len bytes beyond the match and the buffer cannot hold
          // them, the match is marked PARTIAL so a refill brings in more data.
          if (mBuffer.length < i+len) {
            // don't have enough data to match the delimiter
            aDelim.loc = pos;
            aDelim.state = ST_PARTIAL;
            return;
          }
          valid = check.isValidSuffix(mBuffer, i, len);
        }
        if (valid) {
          aDelim.loc = pos;
          aDelim.state = ST_FOUND;
          return;
        }
      }
      pos++;
    }
    // Only at the physical end of the buffer can a delimiter prefix continue in unread data; such
    // a prefix marks PARTIAL at its start so it is not consumed.
    if (aEnd == mBuffer.length)
      for (; pos < aEnd; ++pos) {
        int i = pos;
        if (lookForCR && mBuffer[i] == '\r') {
          aDelim.crSeen = true;
          i++;
        }
        aDelim.crSeen = false;

        for (int j = aDelim.text.start; i < aEnd; ++j, ++i)
          if (mBuffer[i] != aDelim.text.buf[j])
            break;
        if (i == aEnd) {
          aDelim.loc = pos;
          aDelim.state = ST_PARTIAL;
          return;
        }
      }

    aDelim.loc = aEnd;
    // Not found: ABSENT if the outer region is final, otherwise UNKNOWN until more data arrives.
    aDelim.state = (aState < ST_PARTIAL) ? ST_ABSENT : ST_UNKNOWN;
  }
  
  
  private static final class Delim {
    public final Text text;
    public final boolean lookForCR;
    public int loc;
    public int state;
    public boolean crSeen;

    public Delim(Text text) {
      this.text = text;
      lookForCR = text != null && text.buf != null && text.buf[text.start] == '\n';
    }
    
    public Delim(Text text, int loc, int state) {
      this.text = text;
      lookForCR = text != null && text.buf != null && text.buf[text.start] == '\n';
      this.loc = loc;
      this.state = state;
      this.crSeen = false;
    }
  }
  
  /**
   * Return the parent inputStream of the <code>DelimitedInputStream</code>. You may
   * need to call this method if you call <code>reset(InputStream)</code>, so that you
   * can access data from the parent stream buffered by the parent
   * 
   * @return the parent input stream
   */
  public InputStream getParentInputStream() {
    return this.mIn;
  }

  private InputStream mIn;
  protected byte[] mBuffer;

  protected int mPos;
  private CheckDelimiterSuffix check;

  protected int mLast;
  private Delim[] mDelims;
  protected int mDelimCnt;

  private long mCurrentBufferOffset;
  /**
   * States at or above ST_PARTIAL mean more data must be read before the region is final;
   * comparisons rely on this ordering.
   */
  private static final int ST_FOUND = 1;
  private static final int ST_ABSENT = 2;
  private static final int ST_PARTIAL = 3;
  private static final int ST_UNKNOWN = 4;
  private static final int DELIM_COUNT = 5;
  private static final int mDefaultBufferSize = 8192;
    
  static Class delimitedInputStreamClass;

  static Class classForName(String name)
  {
    try {
    return Class.forName(name);
    } catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }

  }
}
