/*
 * Base for strategies that turn an imported item's state into repository tag strings. Subclasses
 * supply applyTags and reuse the protected helpers. Marks such as unread or flagged are translated
 * to tag names, and folders become tags with a prefix chosen by container type. getRemoveMarksSet
 * returns a new set holding four of the tags that addMarks can produce.
 */
package st.ata.mc.applimpl;

import java.util.HashSet;
import java.util.Set;

import st.ata.mc.exim.ItemContainer;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;

public abstract class TagStrategy {
    public abstract void applyTags(BloombaItem item, DocPlusPlus doc, Filter postFilter);

    protected Set getRemoveMarksSet() {
        // A fresh set is built per call, so callers may modify it without affecting later calls.
        final Set result = new HashSet();
        result.add("$status_unread");
        result.add("sent");
        result.add("draft");
        result.add("$M_flagged");
        return result;
    }

    /**
     * Unrecognised marks add nothing, and because results go into a Set, repeated marks yield one
     * tag each; e.g. {"unread","spam","unread"} adds $status_unread and $M_spam.
     */
    protected void addMarks(Set result, final String[] marks) {
        for (int i = 0; i < marks.length; i++) {
            final String mark = marks[i];
            if (mark.equals("unread")) result.add("$status_unread");
            else if (mark.equals("sent")) result.add("sent");
            else if (mark.equals("queued")) {
                // IGNORED
            } else if (mark.equals("draft")) result.add("draft");
            else if (mark.equals("spam")) result.add("$M_spam");
            else if (mark.equals("priority_high")) result.add("$priority_high");
            else if (mark.equals("priority_low")) result.add("$priority_low");
            else if (mark.equals("flagged")) result.add("$M_flagged");
        }
    }

    protected void addFolders(Set result, final ItemContainer[] folders) {
        for (int i = 0; i < folders.length; i++) {
            ItemContainer folder = folders[i];
            // Common types 1 to 6 map to fixed folder tags whatever the folder's own name; type 0
            // and any unlisted type use the name, e.g. a folder named Work gives $F_Work.
            if (folder.commontype == 0)
                result.add("$F_" + folder.name);
            else if (folder.commontype == 1)
                result.add("$F_Inbox");
            else if (folder.commontype == 2)
                result.add("$F_Outbox");
            else if (folder.commontype == 3)
                result.add("$F_Sent");
            else if (folder.commontype == 4)
                result.add("$F_Deleted");
            else if (folder.commontype == 5)
                result.add("$F_Spam");
            else if (folder.commontype == 6)
                result.add("$F_Drafts");
            else {
                result.add("$F_" + folder.name);
            }
        }
    }

    /**
     * Type 1 gives $F_, type 2 gives $C_, and any other type gives no prefix, so the tag is then
     * the bare local name.
     */
    private static String getPrefix(ItemContainer ic) {
        switch (ic.type) {
            case 1:
                return "$F_";

            case 2:
                return "$C_";
        }
        return "";
    }

    /**
     * Unlike the array overload, this one prefixes by the container's type rather than its common
     * type and always uses the item's local name for that container.
     */
    protected void addFolders(Set result, BloombaItem item) {
        ItemContainer[] conainers = item.getContainers();
        for (int i = 0; i < conainers.length; i++) {
            ItemContainer container = conainers[i];
            String prefix = getPrefix(container);
            String localName = item.getLocalName(container);
            result.add(prefix + localName);
        }
    }
}
