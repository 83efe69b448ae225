/*
 * Reads the tag ids held for a key, plus a separate set of dummy tag ids.
 */
package st.ata.mc.repository;

public interface TagStore {
  public int[] getTagids(long key);
  public int[] getDummyTags();
}
