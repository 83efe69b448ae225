package st.ata.util;

/**
 * Heap utility.
 * Array based heap with a branching factor of four; the smallest value is at the root.
 */
public class Heap {
    public static final int BRANCHING_FACTOR = 4;

    /**
     * Children of p are 4p+1 through 4p+4. For example, node 2 has children 9 to 12, and
     * parent(12) is 2.
     */
    public static int parent( int child ) {
        return (child - 1) / BRANCHING_FACTOR;
    }

    public static int rightchild( int parent ) {
        return (BRANCHING_FACTOR * parent + BRANCHING_FACTOR);
    }

    public static int leftchild( int parent ) {
        return (BRANCHING_FACTOR * parent + 1);
    }

    private Heap() {}

    /**
     *  You can have different sorts of things on a heap, so long
     *  as they are subclasses of this class
     */
    public static class Element {
	public long v;
	public Element() { }
	public Element( long v ) { this.v = v; }
    }
    
    /**
     * Swap downwards to push an element to its correct location in the heap.
     */
    public static final void heapify( Element[] heap, int n, int i ) {
        for( ; ; ) {
            int smallest = leftchild( i );
            int right = rightchild( i );
            // Scans up to four children, stopping at n for the last, partly filled group.
            for( int j = smallest+1; j < n && j <= right; j++ ) {
                if( heap[j].v < heap[smallest].v ) {
                    smallest = j;
                }
            }
            // smallest < n catches leaves, whose first child index is already past the end.
            if( smallest < n && heap[smallest].v < heap[i].v ) {
                Element tmp = heap[smallest];
                heap[smallest] = heap[i];
                heap[i] = tmp;
                i = smallest;
            }
            else {
                break;
            }
        } //end while true
    }

    /**
     * Turn an array into a heap.
     */
    public static final void build( Element heap[], int n ) {
        //Nice algorithm... not obvious at first glance.
        for( int i = parent( n-1 ); 0 <= i; i-- ) {
            // Indices after parent(n-1) are leaves. For n of 0 or 1, parent(-1) truncates to 0 and
            // heapify does nothing.
            heapify( heap, n, i );
        }
      
    }
    
    /**
     * Remove the root and push the last element back to its correct location.
     */
    public static final void removeroot( Element[] heap, int n ) {
        // Requires n >= 1. The caller then treats the heap as n-1 long.
        heap[0] = heap[n-1];
        heapify( heap, n-1, 0 );
    }
    
    /**
     * The array needs room at index n. Parents are shifted down and e is written only once at its
     * final slot.
     */
    public static final void add( Element[] heap, int n, Element e ) {
        for( ; ; ) {
            int p = parent( n );
            // parent(0) is 0, so without the n != 0 check the root would be compared with itself.
            if( n != 0 && heap[p].v > e.v ) {
                heap[n] = heap[p];
                n = p;
            }
            else {
                break;
            }
        }
        heap[n] = e;
    }
    
    
    
}
