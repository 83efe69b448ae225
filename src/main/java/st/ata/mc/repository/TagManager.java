/*
 * Adds to ResourceManager's transaction cycle lookups between tag names and integer ids, adding
 * and removing tags on one key or many, where the many-key forms return an int array, plus rename
 * and delete returning int and a rebuild from a SummaryManager.
 */
package st.ata.mc.repository;

public interface TagManager extends ResourceManager {
  public String[] getTags(long key);
  public int getTagid(String name);
  public String[] findTagNames(String name, boolean substring);
  public int[] findTagIds(String name, boolean substring);
  public String getTagString(int tid);
  public void newDocument(DocPlus dp);
  public void addTag(long[] keys, String tag);
  public void addTags(long key, String[] strings);
  public int[] addTags(long[] keys, String[] tags2);
  public void removeTag(long[] keys, String tag);
  public void removeTags(long key, String[] strings);
  public int[] removeTags(long[] keys, String[] tags2);
  public int renameTag(String oldName, String newName);
  public int deleteTag(String name);
  public void rebuild(SummaryManager sumdex);
}
