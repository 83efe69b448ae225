package st.ata.util;

/**
 * Heap utility.
 * Array based heap using the layout of Heap.
 * This heap class removes elements in descending order (highest value is removed first).
 */
public class Heap2 {

    private Heap2() {}

    /**
     * Swap downwards to push an element to its correct location in the heap.
     */
    public static final void heapify( Heap.Element[] heap, int n, int i ) {
        for( ; ; ) {
            int largest = Heap.leftchild( i );
            int right = Heap.rightchild( i );
            for( int j = largest+1; j < n && j <= right; j++ ) {
                // Same layout as Heap with the comparisons reversed, so the largest value rises to
                // the root.
                if( heap[largest].v < heap[j].v ) {
                    largest = j;
                }
            }
            // largest < n catches leaves.
            if( largest < n && heap[i].v < heap[largest].v ) {
                Heap.Element tmp = heap[largest];
                heap[largest] = heap[i];
                heap[i] = tmp;
                i = largest;
            }
            else {
                break;
            }
        } //end while true
    }

    /**
     * Turn an array into a heap.
     */
    public static final void build( Heap.Element heap[], int n ) {
        //Nice algorithm... not obvious at first glance.
        for( int i = Heap.parent( n-1 ); 0 <= i; i-- ) {
            // Starts at the last non-leaf, as in Heap.build.
            heapify( heap, n, i );
        }
    }
    
    /**
     * Remove the root and push the last element back to its correct location.
     */
    public static final void removeroot( Heap.Element[] heap, int n ) {
        // Requires n >= 1. The old root is overwritten.
        heap[0] = heap[n-1];
        heapify( heap, n-1, 0 );
    }
    
    public static final void add( Heap.Element[] heap, int n, Heap.Element e ) {
        for( ; ; ) {
            int p = Heap.parent( n );
            // Strict comparison: on equal values the new element stops below the existing one.
            if( n != 0 && e.v > heap[p].v ) {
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
