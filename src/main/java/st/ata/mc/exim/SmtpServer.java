package st.ata.mc.exim;

/**
 * An outgoing mail server found in a datastore's settings.
 */
public class SmtpServer
{
	public String name;
	/** 0 when not set. */
	public int port;
	public boolean isDefault;
	public boolean isSecure;
	public boolean isAuthenticated;
	public String username;

	public String toString()
	{
		// The username is shown, and no password is held here.
		return "SmtpServer: name=" + name + " port=" + port + " isDefault=" + isDefault
			+ " isSecure=" + isSecure + " isAuthenticated=" + isAuthenticated + " username=" + username;
	}
}
