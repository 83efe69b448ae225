package st.ata.mc.exim;

/**
 * A folder, calendar or address book of a datastore. The common type tells a well-known folder:
 * 0 none, 1 Inbox, 2 Outbox, 3 Sent, 4 Trash, 5 Spam, 6 Drafts, 7 Calendar. The container type
 * (1 folder, 2 calendar, 3 address book) follows from it: a calendar for common type 7, a folder
 * otherwise.
 */
public class ItemContainer
{
	public final ItemContainer parent;
	public final String name;
	public final Account account;
	public final int commontype;
	/**
	 * Not final, so callers can set the address book type 3.
	 */
	public int type;

	public ItemContainer(ItemContainer parent, String name, Account account, int commontype)
	{
		this.parent = parent;
		this.name = name;
		this.account = account;
		this.commontype = commontype;
		// Only common type 7 gives a calendar (2); any other value, unknown ones included, gives a
		// folder (1).
		this.type = commontype == 7 ? 2 : 1;
	}

	public String toString()
	{
		return "ItemContainer: name=" + name + " type=" + type + " commontype=" + commontype
			+ (parent != null ? " parent=" + parent.name : "");
	}
}
