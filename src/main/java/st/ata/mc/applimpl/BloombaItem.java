/*
 * Wraps an imported Item together with its doctype, source, uid and a map from containers to local
 * folder names. Most getters read the Item's fields directly, so updateSize changes what getSize
 * returns.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import st.ata.mc.exim.Account;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;

public class BloombaItem {

  private final String mDoctype;
  private final String mSource;
  private final String mUid;
  private final Item mItem;
  private final Map mConaitnerMap;
  BloombaItem(String doctype, String source, String uid, Item item, 
               Map conatinerMap) {
    mDoctype = doctype;
    mSource = source;
    mUid = uid;
    mItem = item;
    mConaitnerMap = conatinerMap;
  }
  public String getDoctype() {
    return mDoctype;
  }
  public String getSource() {
    return mSource;
  }
  public InputStream getContents() {
    return mItem.contents;
  }
  public int getSize() {
    return mItem.size;
  }
  public int getImportedSize() {
    return mItem.importedSize;
  }
  public String[] getMarks() {
    return mItem.marks;
  }
  public ItemContainer[] getContainers() {
    return mItem.containers;
  }
  /**
   * Returns null when there is no container map, or when the folder has no entry in it.
   */
  public String getLocalName(Object folder) {
    return (mConaitnerMap != null) ?
            ((String) mConaitnerMap.get(folder)) : null;
  }
  public Account getAccount() {
    return mItem.account;
  }
  public String getUid() {
    return mUid;
  }
  public String getCollection() {
    // Every item reports the same collection, "default".
    return "default";
  }

  /**
   * Closes the same stream getContents returns, so the contents must be read before this is
   * called.
   */
  public void close() throws IOException {
    mItem.contents.close();
  }
  
  public void updateSize(int size) {
	  mItem.size = size;  
  }
}
