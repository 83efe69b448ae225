/*
 * Yields, in descending docid order, the docids of the positive stream that are absent from the
 * negative stream. The current values of the inner streams are mirrored in p and n. _next advances
 * them until p has no match in the negative stream. next and nextWith first move p and then call
 * _next. The static andnot builds the composite only when both inputs hold docids, and closes
 * whatever it drops.
 */
package st.ata.mc.index;

import st.ata.util.X;

/**
 * Two streams as inputs: Positive and Negative. 
 * 
 */
public class AndNotPostingStream extends st.ata.mc.index.PostingStream
{
    private final PostingStream mPositive;
    private final PostingStream mNegative;
    /**
     * Current heads of the positive and negative streams; MINDOCID in p means the result is
     * exhausted.
     */
    private long                p, n;
        
    protected AndNotPostingStream(PostingStream positive, PostingStream negative)
    {
        X.checkargs(positive != null);
        X.checkargs(negative != null);
        
        mPositive = positive;
        mNegative = negative;
        p = positive.v;
        n = negative.v;
        // Positions on the first result, so v is valid before any call to next.
        _next();
    }

    public long next()
    {
        checkOpen();
        if (v == MINDOCID) return MINDOCID;
        p = mPositive.next();
        return _next();
    }

    /**
     * Example: positive 9,7,5 and negative 7,3. 9 is kept because n=7 is below it. At p=7,
     * skipping the negative lands on 7, so 7 is dropped. At p=5 the skip lands on 3, so 5 is kept.
     */
    private long _next()
    {
        while (p != MINDOCID) {
            if (n < p) {
                break; 
            } else if (n >= p) {
                n = mNegative.nextWith(p);
                if (n >= p) {
                    p = mPositive.next();
                } else {
                    break;
                }
            }
        }
        v = p;
        return v;
    }

    public long nextWith(long target)
    {
        checkOpen();
        if (v <= target) return v;
        if (v == MINDOCID) return MINDOCID;
        p = mPositive.nextWith(target);
        n = mNegative.nextWith(target);
        return _next();
    }

    public void close()
    {
        mPositive.close();
        mNegative.close();
        super.close();
    }

    public String toString()
    {
        StringBuffer b = new StringBuffer();
        b.append("AndNot[");
        b.append(mPositive.toString());
        b.append(", ");
        b.append(mNegative.toString());
        b.append("]");
        return b.toString();
    }

    /**
     * Will close all postings that are empty!
     * <p>
     * Will close postings on failure!
     * </p>
     */
    public static PostingStream andnot(PostingStream positive, PostingStream negative)
    {
        if (!(positive == null || positive.isEmpty()) ||
            !(negative == null || negative.isEmpty())) {

            if (positive != null && !positive.isEmpty()) {
                if (negative != null && !negative.isEmpty()) {
                    return new AndNotPostingStream(positive, negative);
                } else {
                    if (negative != null) negative.close();
                    return positive;
                }
            } else {                
                if (positive != null) positive.close();
                if (negative != null) negative.close();
                return PostingStream.EMPTY;
            }
        }
        
        // Reached when both inputs are null or empty.
        if (positive != null) positive.close();
        if (negative != null) negative.close();
        return PostingStream.EMPTY;
    }
}
