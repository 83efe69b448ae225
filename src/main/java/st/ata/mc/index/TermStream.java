/*
 * Counterpart of PostingStream for Text terms. v holds the current term, starting at MAXTERMSTR
 * and falling toward MINTERMSTR, the empty text, which marks the end. nextWith calls next until
 * the term is at or below the target, and close makes later checked calls fail.
 */
package st.ata.mc.index;

import st.ata.util.Text;
import st.ata.util.TextHeap;
import st.ata.util.X;

public abstract class TermStream extends TextHeap.Element
{
    protected boolean mOpen = true;

    protected TermStream()
    {
        v = MAXTERMSTR;
    }

    public Text get()
    {
        checkOpen();
        return v;
    }

    // Each subclass must define their own.
    public abstract Text next();

    public Text nextWith(Text target)
    {
        checkOpen();
        // Stops as soon as v compares at or below the target, so a target at or above v returns v
        // unmoved.
        while (target.compareTo(v) < 0) {
            next();
        }
        return v;
    }

    public boolean isEmpty()
    {
        checkOpen();		
        return v.compareTo(MINTERMSTR) <= 0;
    }

    public void close()
    {
        mOpen = false;
    }

    protected final void checkOpen()
    {
        if (!mOpen) {
            X.fail("TermStream not open, class: " + getClass().getName());
        }
    }

    public final static Text MINTERMSTR = Text.EMPTY;

    /**
     * A single byte holding Byte.MAX_VALUE, 127, used to build the starting term.
     */
    private final static byte[] ASCII_BIGGEST = { Byte.MAX_VALUE };
    public final static Text MAXTERMSTR = new Text(ASCII_BIGGEST);

    public static final TermStream EMPTY = new EmptyTermStream();
    protected static final TermStream[] EMPTY_ARRAY = new TermStream[0];

    private static class EmptyTermStream extends TermStream
    {
        private EmptyTermStream()
        {
                v = Text.EMPTY;
        }

        public Text next()
        {
                checkOpen();
                return MINTERMSTR;
        }

        /**
         * No-op, so the shared EMPTY survives repeated closing.
         */
        public void close()		{}
        
        public String toString()	{ return "E"; }
    }

    public String toString()
    {
        // Strips away the package name of the classname
        String result = super.toString(); 
        int l = 1 + result.lastIndexOf('.');
        return result.substring(l, result.length());
    }
    
}
