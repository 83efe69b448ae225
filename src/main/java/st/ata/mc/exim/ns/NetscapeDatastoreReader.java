package st.ata.mc.exim.ns;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.contact.ContactImpl;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.PrefsParser;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.mbox.MboxDatastoreReader;
import st.ata.util.AList;
import st.ata.util.ClosableIterator;

/**
 * Reads a Netscape or Mozilla profile: the accounts and SMTP servers of its prefs.js, the mail
 * folders of each account (mbox files, with the subfolders of "X" under "X.sbd") and the cards
 * and lists of its address book abook.mab. Without a profile it reads the contacts of Netscape
 * 4.x address books exported as LDIF files.
 */
class NetscapeDatastoreReader extends MboxDatastoreReader
{
	/**
	 * Each row is a vCard property, its type ("" for none) and the address book fields of its
	 * values; for N, ORG and ADR they are the components of one value.
	 */
	private static final String[][] MAB_FIELDS = {
		{ "N", "", "LastName", "FirstName" }, { "FN", "", "DisplayName" }, { "NICKNAME", "", "NickName", "ListName" },
		{ "EMAIL", "PREF", "PrimaryEmail" }, { "EMAIL", "", "SecondEmail" }, { "TEL", "WORK", "WorkPhone" },
		{ "TEL", "HOME", "HomePhone" }, { "TEL", "FAX", "FaxNumber" }, { "TEL", "PAGER", "PagerNumber" },
		{ "TEL", "CELL", "CellularNumber" }, { "ORG", "", "Company", "Department" }, { "TITLE", "", "JobTitle" },
		{ "ADR", "HOME", "HomeAddress", "HomeCity", "HomeState", "HomeZipCode", "HomeCountry" },
		{ "ADR", "WORK", "WorkAddress", "WorkCity", "WorkState", "WorkZipCode", "WorkCountry" },
		{ "X-BLOOMBA-WEB", "WORK", "WebPage1" }, { "X-BLOOMBA-WEB", "HOME", "WebPage2" }, { "NOTE", "", "Notes", "ListDescription" } };

	/** The same for the attributes of Netscape 4.x LDIF records. */
	private static final String[][] LDIF_FIELDS = {
		{ "N", "", "sn", "givenname" }, { "FN", "", "cn" }, { "NICKNAME", "", "xmozillanickname" }, { "EMAIL", "PREF", "mail" },
		{ "EMAIL", "", "mozillasecondemail" }, { "TEL", "WORK", "telephonenumber" }, { "TEL", "HOME", "homephone" },
		{ "TEL", "FAX", "facsimiletelephonenumber" }, { "TEL", "PAGER", "pagerphone" }, { "TEL", "CELL", "cellphone" },
		{ "ORG", "", "o", "ou" }, { "TITLE", "", "title" }, { "ADR", "WORK", "streetaddress", "locality", "st", "postalcode", "countryname" },
		{ "X-BLOOMBA-WEB", "HOME", "homeurl" }, { "NOTE", "", "description" } };

	private final File mAddressBook;
	private final String[] mLdifs;

	/** Reads the profile, or when it is null the LDIF files. */
	NetscapeDatastoreReader(File profile, String[] ldifs, OpNotifier notifier)
	{
		// With extension "", folder names are kept whole. The top-level common folders get types 1
		// to 6 in this order, so "Trash" is 4.
		super(profile, notifier, ".sbd", "", new String[] { "Inbox", "Unsent Messages", "Sent", "Trash", "Junk", "Drafts" });
		mLdifs = ldifs;
		mAddressBook = profile == null ? null : new File(profile, "abook.mab");
		// File.length is 0 for a missing file, so a missing address book adds nothing.
		String[] cards = profile == null ? ldifs : new String[] { mAddressBook.getPath() };
		mTotalCardItemBytes = 0;
		for (int i = 0; i < cards.length; i++) {
			mTotalCardItemBytes += new File(cards[i]).length();
		}
		if (profile != null) {
			// Accounts and SMTP servers come only from a profile's prefs.js.
			mPrefs = new PrefsParser(new File(profile, "prefs.js"));
		}
	}

	public String getDatastoreClient()
	{
		return mLdifs == null ? "netscape" : "netscape4x";
	}

	/** The folders of the mailboxes in each account's directory. */
	protected void obtainMessageFolders()
	{
		// mAccounts must be filled before the loop.
		ensureAccounts();
		mTotalMessageItemBytes = 0;
		List list = new ArrayList();
		for (int i = 0; i < mAccounts.length; i++) {
			Account a = mAccounts[i];
			// An account whose directory is missing adds no folders. Each call builds its own path
			// map, so the same path in two accounts yields two folders.
			if (a.directory != null && new File(a.directory).isDirectory()) {
				addFolders(new File(a.directory), a, list);
			}
		}
		mItemContainers = (ItemContainer[]) list.toArray(new ItemContainer[list.size()]);
	}

	/** The contacts are read at once; an address book that cannot be read is a minor problem. */
	protected ClosableIterator createCardIterator()
	{
		List items = new ArrayList();
		try {
			if (mLdifs != null) {
				for (int i = 0; i < mLdifs.length; i++) {
					LDIFFile ldif = new LDIFFile(mLdifs[i]);
					for (AList r = ldif.getNextRecord(); r != null; r = ldif.getNextRecord()) {
						String[] members = r.getStringArray("members");
						for (int j = 0; members != null && j < members.length; j++) {
							// The match ignores case. For example, "cn=A,MAIL=m,o=B" gives "m". A
							// member without "mail=" becomes a null entry.
							int at = members[j].toLowerCase().indexOf("mail=");
							members[j] = at < 0 ? null : members[j].substring(at + 5).split(",")[0];
						}
						items.add(contact(r, LDIF_FIELDS, members, r.getInt("record-size")));
					}
				}
			} else if (mAddressBook.isFile()) {
				MABParser mab = new MABParser(mAddressBook.getPath());
				mab.parse();
				MABParser.Record[] cards = mab.getContacts();
				MABParser.Record[] lists = mab.getMailingLists();
				// One index runs over the cards first, then the lists.
				for (int i = 0; i < cards.length + lists.length; i++) {
					MABParser.Record r = i < cards.length ? cards[i] : lists[i - cards.length];
					// Passing -1 makes the size that of the written document.
					items.add(contact(r, MAB_FIELDS, (String[]) r.getObject("List"), -1));
				}
			}
		} catch (Exception e) {
			mNotifier.notifyMinorProblem(1, "netscape/cards", "Cannot read the address book", e);
		}
		// Every contact is already in memory, so close has nothing to release.
		final Iterator i = items.iterator();
		return new ClosableIterator() {
			public boolean hasNext() {
				return i.hasNext();
			}

			public Object next() {
				return i.next();
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}

			public void close() {
			}
		};
	}

	/**
	 * The contact item of an LDIF or MAB record, a list when it has members; its size counts as
	 * size, or as what is written when that is below 0.
	 */
	private Item contact(Object record, String[][] fields, String[] members, int size) throws IOException
	{
		ContactBuilder b = new ContactBuilder();
		// Any members array makes a LIST, even an empty one.
		b.setVal(ContactImpl.CONTACTTYPE, null, null, new String[] { members == null ? "CARD" : "LIST" });
		b.setVal(ContactImpl.LIST_MEMBERS, null, null, members);
		for (int i = 0; i < fields.length; i++) {
			String[] f = fields[i];
			// One value per field after the property and type. For example, an ADR row gives five.
			String[] v = new String[f.length - 2];
			for (int j = 0; j < v.length; j++) {
				v[j] = ContactBuilder.normalize(record instanceof AList ? ((AList) record).getString(f[j + 2])
					: ((MABParser.Record) record).getValue(f[j + 2]));
			}
			String[] types = f[1].length() == 0 ? null : new String[] { f[1] };
			if (f[0].equals("N")) {
				// The two values go in table order: last name, then first name.
				b.setName(v[0], v[1], null, null, null);
			} else if (f[0].equals("ADR")) {
				b.setAddress(types, null, null, v[0], v[1], v[2], v[3], v[4]);
			} else {
				b.setVal(f[0], types, null, v);
			}
		}
		SaveContactImporter.writeDoc(mISF, b.getContact());
		ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
		// The item's stream is the contact document just written to mISF.
		return new Item("contact", data.in, data.size, new ItemContainer[0], new String[0], new String[0], size < 0 ? data.size : size);
	}
}
