package st.ata.mc.exim;

import java.io.InputStream;

/**
 * One item read from a datastore: a message, contact, calendar event or feed entry, with the
 * containers it was found in, its tags and its marks (such as "unread" or "flagged").
 */
public class Item
{
	/** "message/rfc822", "contact", "calendar" or "rss"; it becomes the document's doctype. */
	public final String contenttype;
	public final InputStream contents;
	/**
	 * Not final, unlike importedSize, so it may change after construction.
	 */
	public int size;
	/** The size counted against the reader's byte total. */
	public final int importedSize;
	/** May be null. */
	public final ItemContainer[] containers;
	public final String[] tags;
	public final String[] marks;
	/**
	 * Not a constructor argument; it is set afterwards and is null until then.
	 */
	public Account account;

	public Item(String contenttype, InputStream contents, int size, ItemContainer[] containers, String[] tags, String[] marks)
	{
		// The size counted against the total defaults to the document's own size.
		this(contenttype, contents, size, containers, tags, marks, size);
	}

	public Item(String contenttype, InputStream contents, int size, ItemContainer[] containers, String[] tags, String[] marks, int importedSize)
	{
		this.contenttype = contenttype;
		this.contents = contents;
		this.size = size;
		this.containers = containers;
		this.tags = tags;
		this.marks = marks;
		this.importedSize = importedSize;
	}
}
