/*
 * An open repository. It combines operations, documents and configuration from its three parent
 * interfaces with members of its own: close, path, named AList configurations, address completion,
 * alias lookup, the list of the user's own addresses, contacts and calendar export.
 */
package st.ata.mc.appl;

import st.ata.mc.contact.Contact;
import st.ata.util.AList;

public interface DocumentStore extends DocumentStoreOperations,
                                       DocumentStoreDocuments,
                                       DocumentStoreConfiguration
{
    /**
     * Document type strings. Messages use the MIME type for an RFC 822 message, and the others are
     * plain words.
     */
    public static final String   DOCTYPE_MESSAGE  = "message/rfc822";
    public static final String   DOCTYPE_CONTACT  = "contact";
    public static final String   DOCTYPE_CALEVENT = "calendar";
    public static final String   DOCTYPE_RSS      = "rss";

    public void close();

    public String getPath();

    public AList getConfig(String configname);

    public void setConfig(String configname,
                          AList  config);

    public void deleteConfig(String configname);

    public AList newAList();

    public void setExtendedQuerySelectors(AList[] selectors);

    /**
     * noteAddrCompletion takes the same partial text and address array, plus the address that was
     * chosen.
     */
    public String[] guessAddr(String  partial,
                              String[] addrs,
                              int      limit);

    public void removeAddress(String addr);

    public Contact newContact();

    public AList  expandAlias(String name);

    public boolean isAliasAssigned(String name);

    public boolean isValidListMember(String listdocid,
                                     String memberdocid);

    public String[] resolveToDocids(String addr);

    public String[] getMeList();

    /**
     * Takes an address array and a boolean array side by side, whereas getMeList returns the
     * addresses alone.
     */
    public void setMeList(String[]  addrs,
                          boolean[] enables);

    public void noteAddrCompletion(String  partial,
                                   String[] addrs,
                                   String   chosen);

    public void noteAddressUsed(String addr,
                                String messagedocid);

    public String getiCalStreamForCalendar( String caldocid );

    public String saveCalendar( String caldocid, String where);

    public boolean resetSpamfu();
}
