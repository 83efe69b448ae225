/*
 * Base for docid streams. v, inherited from Heap.Element, holds the current docid, starting at
 * MAXDOCID and ending at MINDOCID. Subclasses supply next and may override nextWith, which by
 * default calls next until v is at or below the target. close marks the stream closed, after which
 * every checked call fails through X.fail.
 */
package st.ata.mc.index;

import st.ata.util.Heap;
import st.ata.util.X;

/**
 * A stream of docids in descending order that ends with MINDOCID.
 */
public abstract class PostingStream extends Heap.Element
{
        protected boolean mOpen = true;

        protected PostingStream()
        {
                v = MAXDOCID;
        }

        public long get()
        {
                checkOpen();
                return v;
        }

        // Each subclass must define their own.
        public abstract long next();

        public long nextWith(long target)
        {
                checkOpen();
                // Example: a stream at 9 holding 9, 6, 2 with target 7 calls next once and returns
                // 6; a target at or above v returns v unmoved.
                while (target < v) {
                        next();
                }
                return v;
        }

        public boolean isEmpty()
        {
                checkOpen();		
                return v <= MINDOCID;
        }

        public void close()
        {
                mOpen = false;
        }

        protected final void checkOpen()
        {
                if (!mOpen) {
                        X.fail("PostingStream not open, class: " + getClass().getName());
                }
        }

        public final static long MINDOCID = Long.MIN_VALUE;
        public final static long MAXDOCID = Long.MAX_VALUE;

        public static final PostingStream EMPTY = new EmptyPostingStream();
        protected static final PostingStream[] EMPTY_ARRAY = new PostingStream[0];

        private static class EmptyPostingStream extends st.ata.mc.index.PostingStream
        {
                private EmptyPostingStream()
                {
                        v = MINDOCID;
                }

                public long next()
                {
                        checkOpen();
                        return MINDOCID;
                }

                /**
                 * Closing is a no-op, so the shared EMPTY stays usable however often callers close
                 * it.
                 */
                public void close()		{}
        
                public String toString()	{ return "E"; }
        }

        public String toString()
        {
                // Strips away the package name of the classname
                String result = super.toString(); 
                // With no '.' in the string, lastIndexOf gives -1 and the whole string is kept.
                int l = 1 + result.lastIndexOf('.');
                return result.substring(l, result.length());
        }
}
