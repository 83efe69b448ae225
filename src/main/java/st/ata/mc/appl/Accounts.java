/*
 * A named collection of accounts that can be listed by type, looked up, created, updated, deleted
 * and saved.
 */
package st.ata.mc.appl;

public interface Accounts
{
  public static final int     AT_FORWARDING = 1;
  public static final int         AT_POP3   = 2;
  public static final int         AT_IMAP4   = 4;

  /**
   * These are bit values. 6 combines POP3 (2) and IMAP4 (4), and 7 adds forwarding (1) to that.
   */
  public static final int      AT_STORAGE   = 6;
  public static final int          AT_ALL   = 7;

  public String[] getAllAccountNames(int accountType);

  public Account getAccount(String name);

  public Account newAccount(
          String name,
          int    type );

  public void update(
          String  name,
          Account account );

  public void save();

  public void deleteAccount(String name);
}
