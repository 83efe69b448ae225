/*
 * Holds an old and a new Index set once in the constructor, with no setters; EMPTY pairs
 * EmptyIndex.EMPTY on both sides.
 */
package st.ata.mc.repository;

import st.ata.mc.index.EmptyIndex;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexPair;

public class SimpleIndexPair implements IndexPair {
  public static final IndexPair EMPTY = new SimpleIndexPair(EmptyIndex.EMPTY, EmptyIndex.EMPTY);
  
  private Index mOldIndex;
  private Index mNewIndex;

  public SimpleIndexPair(Index oldIndex, Index newIndex) {
    mOldIndex = oldIndex;
    mNewIndex = newIndex;
  }

  public Index getOldIndex() {
    return mOldIndex;
  }

  public Index getNewIndex() {
    return mNewIndex;
  }
}
