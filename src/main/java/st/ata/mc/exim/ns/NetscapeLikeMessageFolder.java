package st.ata.mc.exim.ns;

import java.io.File;

import st.ata.mc.exim.Account;
import st.ata.mc.exim.ItemContainer;

/**
 * A message folder kept in a file of its own, as Netscape-like clients keep them: mailbox is the
 * file of its messages (null when it has none) and directory the folder's directory, if any.
 */
public class NetscapeLikeMessageFolder extends ItemContainer
{
	public File mailbox;
	public File directory;

	/**
	 * The parent is itself a NetscapeLikeMessageFolder, so the tree above a folder holds only this
	 * kind.
	 */
	public NetscapeLikeMessageFolder(NetscapeLikeMessageFolder parent, String name, Account account, int commontype)
	{
		super(parent, name, account, commontype);
	}
}
