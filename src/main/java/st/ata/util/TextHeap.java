/*
 * Keeps a 4-ary min-heap of Text values in a caller-owned Element array, ordered by
 * Text.compareTo. The caller tracks the element count n and adjusts it by one after each add or
 * removeroot. Node i has children 4i+1 to 4i+4 and parent (i-1)/4; for example, node 2 has
 * children 9 to 12.
 */
package st.ata.util;

public class TextHeap {
    // Min-heap of Text elements where every node has up to BRANCHING_FACTOR
    // children.

    public static final int BRANCHING_FACTOR = 4;
    
    public static int parent(int child) {
        return (child-1)/BRANCHING_FACTOR;
    }
    
    public static int rightchild(int parent) {
        return (parent*BRANCHING_FACTOR+BRANCHING_FACTOR);
    }

    public static int leftchild(int parent) {
        return parent*BRANCHING_FACTOR+1;
    }

    private TextHeap() {}
    
    public static class Element{
        public Text v;
        
        public Element() {
        }
        public Element(Text v) {
            this.v = v;
        }
        
    }

    public static final void heapify(Element[] heap, int n, int i) {
        while(true) {
            int smallest = leftchild(i);
            int r = rightchild(i);
            
            // Only children below n are compared; if there are none, smallest is at least n and
            // the loop ends.
            for (int j = smallest + 1; j < n && j <= r; ++j) {
                if ((heap[j].v).compareTo(heap[smallest].v) < 0)
                    smallest = j;
            }
            
            if (smallest < n && (heap[smallest].v).compareTo(heap[i].v) < 0) {
                Element tmp;
                tmp = heap[smallest];
                heap[smallest] = heap[i];                
                heap [i] = tmp;
                i = smallest;
            } else {
                break;
            }
        }            
    }
    public static final void build(Element[] heap, int n){
        // Sifts down each node that has a child, from the last parent to the root; for n = 10 that
        // is nodes 2, 1 and 0.
        for (int i=parent(n-1); i >= 0; --i) {
            heapify(heap, n, i);
        }
    }
    
    public static final void removeroot(Element[] heap, int n) {
        // Needs n of at least 1; the last element fills the root and sifts down within n-1 slots.
        heap[0] = heap[n-1];
        heapify(heap, n-1, 0);
    }    
    public static final void add(Element[] heap, int n, Element e) {
        while (true) {
            int p = parent(n);
            // Stops at an equal parent; the array needs a free slot at index n.
            if (n == 0 || (heap[p].v).compareTo(e.v) <= 0) break;
            // move down the parent.
            heap[n] = heap[p];
            n = p;
        }
        // Now retain the element on its appropriate place in heap.
        heap[n] = e;
    }
}
