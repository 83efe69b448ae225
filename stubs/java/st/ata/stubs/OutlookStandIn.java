package st.ata.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import st.ata.mc.exim.vcf.VCFParser;
import st.ata.mc.exim.vcf.VCard;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * Stands in for Outlook's message store, which the Windows library "mcoutlook" reads over MAPI
 * for st.ata.mc.exim.outlook.MapiImplWrapper. The stand-in library built from stubs/mcoutlook.c
 * hands the wrapper's native calls to this class, which serves the folder that the import names
 * in "Mbox-Filename" (the PST file for Outlook): under a root with no name, its subfolders are
 * the store's folders, and in each, an .eml file is a message, an .ics file an event and each
 * card of a .vcf file a contact, one AList per item with the keys the Windows library fills.
 */
public class OutlookStandIn {

    /** A vCard property and the types it must have, then the keys of its value's components. */
    private static final String[][] KEYS = {
        {"N", "LastName", "FirstName", "MiddleName", "Title", "Suffix"},
        {"FN", "FullName"},
        {"NICKNAME", "NickName"},
        {"TITLE", "JobTitle"},
        {"NOTE", "Note"},
        {"ORG", "CompanyName", "Department"},
        {"TEL WORK FAX", "BusinessFaxNumber"},
        {"TEL HOME FAX", "HomeFaxNumber"},
        {"TEL CELL", "MobileTelephoneNumber"},
        {"TEL PAGER", "PagerNumber"},
        {"TEL WORK", "BusinessTelephoneNumber"},
        {"TEL HOME", "HomeTelephoneNumber"},
        {"ADR HOME", "HomeAddressPostOfficeBox", "", "HomeAddressStreet", "HomeAddressCity", "HomeAddressState",
         "HomeAddressPostalCode", "HomeAddressCountry"},
        {"ADR WORK", "BusinessAddressPostOfficeBox", "", "BusinessAddressStreet", "BusinessAddressCity",
         "BusinessAddressState", "BusinessAddressPostalCode", "BusinessAddressCountry"},
        {"URL HOME", "PersonalHomePage"},
        {"URL WORK", "WebPage"},
    };

    /** The other keys of a contact, which the store fills with "" when the card has no value. */
    private static final String[] OTHER_KEYS = ("Email1Address Email2Address Email3Address Birthday "
        + "Business2TelephoneNumber Home2TelephoneNumber CarTelephoneNumber OtherTelephoneNumber RadioTelephoneNumber "
        + "TTYTDDTelephoneNumber AssistantTelephoneNumber CallbackTelephoneNumber CompanyMainTelephoneNumber "
        + "PrimaryTelephoneNumber TelexNumber ISDNNumber OtherFaxNumber").split(" ");

    private static final int MESSAGES = 0, CALENDAR = 1, CONTACTS = 2;

    private final Vector mFolders = new Vector();
    /** Each item: its folder's path, its type and its File or VCard. */
    private final Vector mItems = new Vector();
    private final int[] mTypes;
    private int mMessages, mSize, mNext;

    private OutlookStandIn(int[] types) {
        mTypes = types;
    }

    /**
     * The store of the folder "Mbox-Filename" of options, serving the item types of "ImportTypes";
     * puts its "folders", "messages-count" and "total-size" in options. When it cannot be read,
     * puts the reason in "message" and returns null.
     */
    public static OutlookStandIn open(AList options) {
        OutlookStandIn store = new OutlookStandIn(options.getIntArray("ImportTypes"));
        try {
            store.scan(new File(String.valueOf(options.getString("Mbox-Filename"))), null, -1);
        } catch (IOException e) {
            options.putString("message", e.toString());
            return null;
        }
        options.putAListArray("folders", (AList[]) store.mFolders.toArray(new AList[0]));
        options.putInt("messages-count", store.mMessages);
        options.putInt("total-size", store.mSize);
        return store;
    }

    /** Adds the folder dir, whose path is path (null for the root), and what it holds. */
    private void scan(File dir, String path, int parent) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("No store folder " + dir);
        }
        Arrays.sort(files);
        AList folder = new HashtableAList();
        folder.putInt("parent", parent);
        folder.putString("name", path == null ? "" : dir.getName());
        folder.putString("type", "mail");
        int id = mFolders.size();
        mFolders.add(folder);
        VCFParser parser = new VCFParser();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isDirectory()) {
                scan(files[i], path == null ? name : path + "/" + name, id);
                continue;
            }
            mSize += (int) files[i].length();
            if (name.endsWith(".eml")) {
                add(path, MESSAGES, files[i]);
                mMessages++;
            } else if (name.endsWith(".ics")) {
                folder.putString("type", "calendar");
                add(path, CALENDAR, files[i]);
            } else if (name.endsWith(".vcf")) {
                parser.reset(files[i].getPath());
                for (VCard card; (card = parser.getNext()) != null;) {
                    add(path, CONTACTS, card);
                }
                parser.close();
            }
        }
    }

    private void add(String path, int type, Object item) {
        for (int i = 0; i < mTypes.length; i++) {
            if (mTypes[i] == type) {
                mItems.add(new Object[] {path, Integer.valueOf(type), item});
            }
        }
    }

    /**
     * Fills buf with the next item: its "ItemType", its folder's path as "ftags", and a message's
     * header block and body file, an event's "iCalString" or a contact's fields. Returns -1 when
     * there is none.
     */
    public int nextDoc(AList buf) throws IOException {
        if (mNext == mItems.size()) {
            return -1;
        }
        Object[] item = (Object[]) mItems.get(mNext++);
        int type = ((Integer) item[1]).intValue();
        buf.putInt("ItemType", type);
        buf.putStringArray("ftags", new String[] {(String) item[0]});
        if (type == CONTACTS) {
            buf.putString("MessageClass", "IPM.Contact");
            Vector emails = WabStandIn.fill(buf, (VCard) item[2], KEYS);
            for (int i = 0; i < emails.size() && i < 3; i++) {
                buf.putString("Email" + (i + 1) + "Address", (String) emails.get(i));
            }
            for (int i = 0; i < KEYS.length; i++) {
                empty(buf, Arrays.copyOfRange(KEYS[i], 1, KEYS[i].length));
            }
            empty(buf, OTHER_KEYS);
            return 0;
        }
        byte[] b = Files.readAllBytes(((File) item[2]).toPath());
        if (type == CALENDAR) {
            buf.putString("iCalString", new String(b, StandardCharsets.UTF_8));
            return 0;
        }
        String[] message = new String(b, StandardCharsets.ISO_8859_1).split("\r?\n\r?\n", 2);
        File body = File.createTempFile("mcoutlook", ".body");
        Files.write(body.toPath(), (message.length > 1 ? message[1] : "").getBytes(StandardCharsets.ISO_8859_1));
        buf.putInt("size", b.length);
        buf.putStringArray("tags", new String[0]);
        buf.putString("headers", message[0] + "\r\n");
        buf.putStringArray("Header-Names", new String[0]);
        buf.putStringArray("Header-Values", new String[0]);
        buf.putString("BodyName", body.getPath());
        return 0;
    }

    /** Puts "" under each of the keys that buf lacks. */
    private static void empty(AList buf, String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].length() > 0 && !buf.containsKey(keys[i])) {
                buf.putString(keys[i], "");
            }
        }
    }
}
