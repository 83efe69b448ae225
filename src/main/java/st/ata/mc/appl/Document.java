/*
 * Integer codes 1 to 4 for document kinds: message, file, vCard and contact.
 */
package st.ata.mc.appl;

public interface Document
{
  public static final int      DT_MESSAGE   = 1;
  public static final int      DT_FILE      = 2;
  public static final int      DT_VCARD     = 3;
  public static final int      DT_CONTACT   = 4;
}
