/*
 * Yields newline-separated terms from an input stream through a fixed-size buffer, as a TermStream
 * whose current term is the inherited v. next skips newlines and scans to the next newline or zero
 * byte. When a term runs off the buffer's end, it keeps a copy, refills the buffer and joins the
 * copy with the continuation. Terms are trimmed, empty ones skipped, and TermStream.MAXTERMSTR
 * marks the end.
 */
package st.ata.mc.indexmgr.te;

import java.io.IOException;
import java.io.InputStream;

import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.index.TermStream;
import st.ata.util.Text;

public class NewLineTermStream extends TermStream
{
    InputStream mIn;
    byte[] mBuf = null;
    /**
     * mNextStart is where the next scan begins; mCurrDataEnd is the byte count of the last read,
     * -1 at end of stream.
     */
    int mNextStart = 0, mCurrDataEnd = 0;

    public NewLineTermStream(InputStream in, int bufSize)
    {
        mIn = in;
        mBuf = new byte[bufSize];
        rewind();
    }

    public Text next()
    {
        if(mCurrDataEnd == -1)
        {
            v = TermStream.MAXTERMSTR;
            return v;
        }

        int start;
        for(start = mNextStart;
            start < mCurrDataEnd && mBuf[start] == (byte)'\n';
            ++start);
            //skip leading newlines
        mNextStart = start;

        while(start < mCurrDataEnd &&
            (mBuf[start] != 0 && mBuf[start] != (byte)'\n'))
                ++start;

        if(start == mCurrDataEnd)   //next data to be loaded
        {
            // No term bytes left in the buffer, so refill and scan again.
            if(start == mNextStart)
            {
                loadNextData();
                if(mCurrDataEnd <= 0) v = TermStream.MAXTERMSTR;
                else                v = next();
                v.trim();
                while(v.length() == 0) v = next();
                return v;
            }

            v.assign(mBuf, mNextStart, start);
            // A deep copy, because loadNextData overwrites mBuf, which v points into.
            Text leftover = new Text(v, true);
                //create deep copy
            loadNextData();
            // A refilled buffer starting with a newline means the leftover was already a whole
            // term.
            if(mCurrDataEnd > 0 && mBuf[0] != (byte)'\n')
                v = new Text(leftover + "" + next());
            else
                v = leftover;
            v.trim();
            while(v.length() == 0) v = next();
            return v;
        }
        else                        //return this data
        {
            // v may still be the shared end marker; a fresh Text keeps assign from altering that
            // constant.
            if(v == TermStream.MAXTERMSTR)
                v = new Text("");
            v.assign(mBuf, mNextStart, start);
            mNextStart = start + 1;
            v.trim();
            while(v.length() == 0) v = next();
            return v;                      //data elements in v

        }
    }

    public void rewind()
    {
        mOpen = true;
        loadNextData();
        // Primes v with the first term.
        next();
    }

    public void close()
    {
        super.close();

        try { mIn.close(); } catch(IOException ie)
            { throw new FileCloseException(0, ie); }
    }

/**********************helpers*****************/
    private final void loadNextData()
    {
        try { mCurrDataEnd = mIn.read(mBuf); }
        catch(IOException ie) { throw new FileReadException(0, ie); }
        mNextStart = 0;
    }
}
