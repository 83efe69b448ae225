/*
 * Maps tag ids and names both ways and finds them by a name with a substring flag, under
 * TransactionalResource's lifecycle.
 */
package st.ata.mc.repository;

public interface TagMap extends TransactionalResource {
  public String getTag(int tid);
  public int getTagid(String tag);
  public String[] getAllTags();
  public String[] getTags();
  public String[] findTagNames(String name, boolean substring);
  public int[] findTagIds(String name, boolean substring);
}
