package st.ata.stubs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import st.ata.mc.contact.ContactImpl;
import st.ata.mc.exim.vcf.VCFParser;
import st.ata.mc.exim.vcf.VCardProperty;
import st.ata.mc.exim.vcf.VCard;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * Stands in for the Windows Address Book, which the Windows library "mcwab" reads for
 * st.ata.mc.exim.olex.OutlookExpressContactsWrapper. The stand-in library built from
 * stubs/mcwab.c hands the wrapper's native calls to this class, which serves the cards of the
 * .vcf files in the folder named by the system property mcwab.directory, one AList per card
 * with the keys the Windows library fills.
 */
public class WabStandIn {

    /** A vCard property and the types it must have, then the keys of its value's components. */
    private static final String[][] KEYS = {
        {"N", "surname", "given-name", "middle-name", "display-name-prefix"},
        {"FN", "display-name"},
        {"NICKNAME", "nickname"},
        {"TITLE", "job-title"},
        {"NOTE", "comments"},
        {"ORG", "company-name", "department-name"},
        {"TEL WORK FAX", "work-fax"},
        {"TEL HOME FAX", "home-fax"},
        {"TEL CELL", "mobile-number"},
        {"TEL PAGER", "pager-telephone"},
        {"TEL WORK", "business-telephone"},
        {"TEL HOME", "home-telephone"},
        {"ADR HOME", "", "", "home-street", "home-city", "home-state", "home-zipcode", "home-country"},
        {"ADR WORK", "", "", "work-street", "work-city", "work-state", "work-zipcode", "work-country"},
        {"URL HOME", "personal-home-page"},
        {"URL WORK", "buisness-home-page"},
    };

    private final Vector mCards = new Vector();
    private int mNext;

    /** The address book, or null when mcwab.directory names no folder or a card is unreadable. */
    public static WabStandIn open() {
        String dir = System.getProperty("mcwab.directory");
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        WabStandIn book = new WabStandIn();
        VCFParser parser = new VCFParser();
        try {
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().endsWith(".vcf")) {
                    parser.reset(files[i].getPath());
                    for (VCard card; (card = parser.getNext()) != null;) {
                        book.mCards.add(card);
                    }
                }
            }
            parser.close();
        } catch (IOException e) {
            return null;
        }
        return book;
    }

    /** Fills buf with the next card; returns -1 when there is none. */
    public int nextDoc(AList buf) {
        if (mNext == mCards.size()) {
            return -1;
        }
        VCard card = (VCard) mCards.get(mNext++);
        Vector emails = fill(buf, card, KEYS);
        if (emails.size() > 0) {
            buf.putString("email-address", (String) emails.get(0));
            buf.putStringArray("email-addresses", (String[]) emails.toArray(new String[0]));
        }
        VCardProperty[] members = card.getProperty(ContactImpl.LIST_MEMBERS);
        if (members != null) {
            AList[] list = new AList[members.length];
            for (int i = 0; i < members.length; i++) {
                list[i] = new HashtableAList();
                list[i].putString("email-address", members[i].getValue()[0]);
            }
            buf.putAListArray("distribution-list", list);
            if (buf.containsKey("nickname")) {
                buf.putString("display-name", buf.getString("nickname"));
            }
        }
        return 0;
    }

    /**
     * Puts the card's values under the keys of the first row of keys (rows as in KEYS) that each
     * matches; returns its e-mail addresses, the preferred one first.
     */
    static Vector fill(AList buf, VCard card, String[][] keys) {
        Vector emails = new Vector();
        for (Iterator i = card.getProperties().values().iterator(); i.hasNext();) {
            for (Iterator j = ((List) i.next()).iterator(); j.hasNext();) {
                put(buf, (VCardProperty) j.next(), emails, keys);
            }
        }
        return emails;
    }

    private static void put(AList buf, VCardProperty p, Vector emails, String[][] keys) {
        String types = " " + String.join(" ", p.getTypes()).toUpperCase() + " ";
        if (p.getName().equals("EMAIL")) {
            emails.add(types.indexOf(" PREF ") >= 0 ? 0 : emails.size(), p.getValue()[0]);
        }
        for (int i = 0; i < keys.length; i++) {
            String[] need = keys[i][0].split(" ");
            boolean match = need[0].equals(p.getName());
            for (int t = 1; t < need.length; t++) {
                match &= types.indexOf(" " + need[t] + " ") >= 0;
            }
            if (match) {
                String[] v = p.getValue();
                for (int k = 1; k < keys[i].length && k - 1 < v.length; k++) {
                    if (keys[i][k].length() > 0 && v[k - 1].length() > 0 && !buf.containsKey(keys[i][k])) {
                        buf.putString(keys[i][k], v[k - 1]);
                    }
                }
                return;
            }
        }
    }
}
