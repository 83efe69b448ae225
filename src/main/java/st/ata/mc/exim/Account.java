/*
 * Plain holder for one mail account's server, login and identity settings, with a brief URL-style
 * rendering and a full field dump for logs.
 */
package st.ata.mc.exim;

public class Account
{
	public String directory;

	/** "imap", "pop" */
	public String type;

	public String hostname;
	/**
	 * Not range-checked anywhere here; both renderings print it as given.
	 */
	public int port;
	public String username;
	public boolean rememberPassword;
	public boolean specificSmtpServerEnabled;
	public String specificSmtpServer;
	public String name;
	public String displayName;
	public String organization;
	public String replyTo;
	public String bccTo;

	public boolean leaveOnServer;
	public int checkInterval;
	public boolean checkAtStartup;
	public boolean isSecure;

	public boolean deleteOnDelete;

	/** Returns just pop/imap account info. */
	public String toStringBrief( )
	{
		StringBuffer sb = new StringBuffer();
		sb.append("");
		sb.append(type);
		sb.append("://");
		sb.append(username);
		sb.append("@");
		sb.append(hostname);
		sb.append(":");
		sb.append(port);
		return sb.toString();
	}

	public String toString( )
	{
		// Lists most fields but leaves out directory, rememberPassword and both specific SMTP
		// server fields.
		StringBuffer sb = new StringBuffer();
		sb.append("Account:  ");
		sb.append(" hostname=");
		sb.append(hostname);
		sb.append(" port=");
		sb.append(port);
		sb.append(" type=");
		sb.append(type);
		sb.append(" username=");
		sb.append(username);
		sb.append(" name=");
		sb.append(name);
		sb.append(" displayName=");
		sb.append(displayName);
		sb.append(" organization=");
		sb.append(organization);
		sb.append(" replyTo=");
		sb.append(replyTo);
		sb.append(" bccTo=");
		sb.append(bccTo);
		sb.append(" leaveOnServer=");
		sb.append(leaveOnServer);
		sb.append(" checkInterval=");
		sb.append(checkInterval);
		sb.append(" checkAtStartup=");
		sb.append(checkAtStartup);
		sb.append(" isSecure=");
		sb.append(isSecure);
		sb.append(" deleteOnDelete=");
		sb.append(deleteOnDelete);
		return sb.toString();
	}
}
