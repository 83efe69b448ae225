/*
 * Models an Outlook folder within an ItemContainer tree. It maps folder names to common type codes
 * and prints the full slash-separated path with that code.
 */
package st.ata.mc.exim.outlook;

import st.ata.mc.exim.Account;
import st.ata.mc.exim.ItemContainer;

public class OutlookFolder extends ItemContainer {

  public OutlookFolder(ItemContainer parent, String name, Account account, int commontype) {
    super(parent, name, account , commontype);
  }

  /**
   * Maps an Outlook folder name to a common folder type code
   * (0 unknown, 1 inbox, 2 outbox, 3 sent items, 4 deleted items, 6 drafts, 7 calendar).
   */
  public static int outlookFolderNameToCommon(String outlookFolderName, String initialLogicalName, String type) {
    if(outlookFolderName == null || outlookFolderName.length() <=0) {
        return 0;
    }
    if(outlookFolderName.equalsIgnoreCase("inbox")){
      return 1;
    }
    if(outlookFolderName.equalsIgnoreCase("deleted items")){
      return 4;
    }
    if(outlookFolderName.equalsIgnoreCase("drafts")){
      return 6;
    }
    if(outlookFolderName.equalsIgnoreCase("outbox")){
      return 2;
    }
    if(outlookFolderName.equalsIgnoreCase("sent items")){
      return 3;
    }
    if(outlookFolderName.equalsIgnoreCase("Calendar")){
      return 7;
    }

    // Reached only when the name matched none of the known names. type must then be non-null, or
    // this call throws.
    if (type.equalsIgnoreCase("calendar")) {
      return 7;
    }
    return 0;
  }

  /**
   * Walks parent links up to the root, prepending each name. For example, Inbox under Mail gives
   * "Mail/Inbox   logical Type : 1".
   */
  public String toString() {
    String result = name;
    ItemContainer folder = parent;

    while (folder != null) {
      result = folder.name + "/" + result;
      folder = folder.parent;
    }

    result += "   logical Type : " + commontype;

    return result;
  }

}
