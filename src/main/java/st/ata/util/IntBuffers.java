package st.ata.util;

import java.nio.IntBuffer;

/**
 * Static Methods performed on int buffers, from simple binary search to
 * unions and intersections.
 * We assume that all ints are zero or greater, so we don't need unsigned values.
 */
// TODO: Create a class that collects all of the _simple_ search algorithms. We only need a few to start: 1)@foreach element. 2): binary; 3): offset helper
public class IntBuffers {
    /**
     * Generically search an IntBuffer that is segmented in ascending order.
     * Returns the sorted position.
     * @param b holds a vector of ascending order integers.
     * @param key is the value searched for.
     * @return position of the match, or -(insertion point + 1) if not found
     */
    public static int binarySearchAscending(IntBuffer b, int key) {
        // Covers index 0 to limit, regardless of the buffer's position.
        return binarySearchAscending(b, key, 0, b.limit());
    }
    /**
     * Generically search an IntBuffer that is segmented in ascending order, using
     * interpolation. Searches the whole buffer, from index 0 up to the limit.
     * @param b holds a vector of ascending order integers.
     * @param key is the value searched for.
     * @return either
     *         a) position showing location of the match
     *         b) -1 if key is smaller than the first element
     *         c) -(limit + 1) if key is larger than the last element
     *         d) otherwise -(insertion point + 1)
     */
    public static int interpolatedSearchAscending(IntBuffer b, int key) {
        return interpolatedSearchAscending(b, key, 0, b.limit());
    }

    /**
     * max_idx is exclusive. For {2,5,9} and key 6 the result is -3 (insertion point 2). With
     * duplicates, any matching index may be returned.
     */
    public static int binarySearchAscending(IntBuffer b, int key, int from_idx, int max_idx) {
        checkRange(b.limit(), from_idx, max_idx); //TODO: not really return this if found.
			
        int low = from_idx;
        int high = max_idx - 1;

        while (low <= high) {
            int mid = (low + high) >> 1;
	    assert (mid >= from_idx && mid <= max_idx) : "mid:"+mid+" start:"+from_idx+" end:"+max_idx;
            int midVal = b.get(mid);

            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return mid; // key found
        }
        // Get contract right, follows example of Arrays.binarySearch
        return -(low + 1); // key not found
    }

    public static int interpolatedSearchAscending(IntBuffer b, int key, int from_idx, int max_idx) {

        checkRange(b.limit(), from_idx, max_idx); //TODO: not really return this if found.			
        int low = from_idx;
        int high = max_idx - 1;
	

	
        while (low <= high) {
	    int lowVal = b.get(low);
	    int highVal = b.get(high);
	    
	    if (key<lowVal) 
		return -(low + 1);
    
	    if (highVal<key) 
		return -(high + 2);

	    // Equal end values mean the key lies between them and equals both;
	    // the interpolation below would divide by zero here.
	    if (lowVal == highVal) {
		assert ( low == high ) : "low = " +low+ " high = "+high;
		return low; // Found.
	    }

	    /**
	     * TODO: Use an int interpolation variable instead of fraction multiplication + cast to int!
	     */
	    int mid = low + (int)(((long)key-lowVal)*(high-low)/((long)highVal-lowVal));
        // The mid above is placed by proportion. With low 0 holding 10, high 10 holding 110 and
        // key 60, mid is 5. The long arithmetic keeps the product from overflowing int.
        assert (mid >= from_idx) && (mid <= max_idx) : "mid:"+mid+" start:"+from_idx+" end:"+max_idx;

        int midVal = b.get(mid);

        if (midVal < key)
            low = mid + 1;
        else if (midVal > key)
            high = mid - 1;
        else
            return mid; // key found
        }
        // Get contract right, follows example of Arrays.binarySearch
        return -(low + 1); // key not found
    }

    /**
     * Check to make sure that fromIndex and toIndex are in range, and throw an
     * exception if they aren't.
     *
     * @param arrayLen Represents the length of the thing being checked.
     * @param fromIndex first index of the range
     * @param toIndex end of the range (exclusive)
     */
    private static void checkRange(int arrayLen, int fromIndex, int toIndex) {
        // An empty range (from equal to to) passes, and the searches then return -(from+1).
        if (fromIndex > toIndex)
            throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
        if (fromIndex < 0)
            throw new ArrayIndexOutOfBoundsException(fromIndex);
        if (toIndex > arrayLen)
            throw new ArrayIndexOutOfBoundsException(toIndex);
    }

}
