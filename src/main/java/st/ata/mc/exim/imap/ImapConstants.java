/*
 * Holds the standard plain and SSL IMAP ports, a FETCHCHUNK count, and IMAP command and data-item
 * keywords as Text. SIZE and UID also serve, through toString, as the keys under which FETCH
 * parsing stores and reads each message's size and UID.
 */
package st.ata.mc.exim.imap;

import st.ata.util.Text;

/**
 * Constants important for Imap protocol.
 */
interface ImapConstants {
  public static final int IMAP_PORT = 143;
  public static final int SSL_IMAP_PORT = 993;

  public static final int FETCHCHUNK = 50;

  public static final Text LOGIN = new Text("LOGIN");
  public static final Text SELECT = new Text("SELECT");
  public static final Text FETCH = new Text("FETCH");
  public static final Text SIZE = new Text("RFC822.SIZE");
  public static final Text UID = new Text("UID");
  public static final Text BODY = new Text("BODY[]");
  public static final Text BODYPEEK = new Text("BODY.PEEK[]");
  public static final Text STORE = new Text("STORE");
  public static final Text DELETED = new Text("\\Deleted");
  public static final Text PLUSFLAGSSILENT = new Text("+FLAGS.SILENT");
  public static final Text EXPUNGE = new Text("EXPUNGE");
  public static final Text LOGOUT = new Text("LOGOUT");
  public static final Text CAPABILITY = new Text("CAPABILITY");
  public static final Text AUTHENTICATE = new Text("AUTHENTICATE");
}
