/*
 * Merges several term streams into one. The streams are kept in a TextHeap ordered by their
 * current term, with the stream to read next at index 0. next advances the top stream while it
 * still holds the current term, re-heapifying after each step, and then takes the new top term as
 * v. nextWith is inherited and works by repeated next calls.
 */
package st.ata.mc.index;

import java.util.Collection;

import st.ata.util.Text;
import st.ata.util.TextHeap;
import st.ata.util.X;

public class MergeTermStream extends st.ata.mc.index.TermStream
{
        private final TermStream [] mDisjuncts;

        public MergeTermStream(TermStream [] disjuncts)
        {
                X.checkargs(0 < disjuncts.length); 
                for (int i = 0; i < disjuncts.length; i++) {
                        X.checkargs(disjuncts[i] != null);
                }
                mDisjuncts = disjuncts;
                TextHeap.build(disjuncts, disjuncts.length);
                // After building, the stream at index 0 holds the first term to emit.
                v = disjuncts[0].v;
        }

        public Text next()
        {
                checkOpen();

                // A copy keeps the term being passed over fixed while the streams beneath it
                // advance.
                Text current = new Text(v);

                // Each time the top stream still holds the current term it is moved past it.
                // Re-heapifying then lets another stream holding that term rise to index 0 and be
                // advanced too, before v is taken.
                while (!mDisjuncts[0].v.equals(MAXTERMSTR) && mDisjuncts[0].v.compareTo(current) == 0) {                        
                        mDisjuncts[0].next();
                        TextHeap.heapify(mDisjuncts, mDisjuncts.length, 0);
                }

                v = mDisjuncts[0].v;
                return v;
        }

        public void close()
        {
                for (int i = 0; i < mDisjuncts.length; i++) {
                        mDisjuncts[i].close();
                }
                super.close();
        }

        public String toString()
        {
                StringBuffer b = new StringBuffer();
                b.append("Merge[");
                for (int i = 0; i < mDisjuncts.length; i++) {
                        b.append(mDisjuncts[i].toString());
                        if (i+1 < mDisjuncts.length) b.append(", ");
                }
                b.append("]");
                return b.toString();
        }
        
        /**
         * @pre no termstream is null
         * @return Will always return something. If no stream is
         *         provided, TermStream.EMPTY will be returned. If only
         *         a single stream is passed, the single stream will
         *         be returned.
         */
        public static TermStream mergeAll(Collection disjuncts)
        {
                // Entries are not checked for null here, and a lone element is returned as is.
                if (disjuncts.isEmpty()) return TermStream.EMPTY;

                if (disjuncts.size() == 1) {
                    return (TermStream) disjuncts.iterator().next();
                }
                
                TermStream disjuncts2[] =
                        (TermStream []) disjuncts.toArray(
                                TermStream.EMPTY_ARRAY);

                return new MergeTermStream(disjuncts2);
        }       
        
        public static TermStream mergeAll(TermStream[] disjuncts)
        {
                if (disjuncts.length == 0) return TermStream.EMPTY;
                if (disjuncts.length == 1) return disjuncts[0];
                return new MergeTermStream(disjuncts);
        }

}
