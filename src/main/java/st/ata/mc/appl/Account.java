/*
 * Describes a mail account as a set of settings, each with a getter and a setter: display name,
 * organization, signature, Bcc, SMTP server, reply address and a protocol tracing flag. The type
 * has a getter only.
 */
package st.ata.mc.appl;

public interface Account
{
  /**
   * There is no setter for the type. Accounts.newAccount is what takes a type, when an account is
   * created.
   */
  public int getType();
  public String getName();
  public String getDisplayName();
  public String getOrganization();
  public String getSignature();
  public String getBcc();
  public String getSMTPServer();
  public String getReplyAddress();
  public boolean getProtocolTracingFlag();

  public void setName(String n);
  public void setDisplayName(String n);
  public void setOrganization(String n);
  public void setSignature(String n);
  public void setBcc(String n);
  public void setSMTPServer(String n);
  public void setReplyAddress(String r);
  public void setProtocolTracingFlag(boolean f);
}
