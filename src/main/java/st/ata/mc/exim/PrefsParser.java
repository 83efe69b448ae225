/*
 * Reads a preferences file of user_pref(key, value) lines into a string table when constructed,
 * then answers account, mail-directory and SMTP questions by looking up fixed key patterns in that
 * table. Two key layouts are supported, chosen by mVersion, which starts as VERSION_6 and is
 * switched to VERSION_4_7 by getAccounts or getSmtpServers when the newer list keys are missing.
 * getRootDirectory, getAccountInfo and getSmtpServerInfo read keys according to mVersion, so the
 * list methods should run before the info methods for the same file. Subclasses can rewrite each
 * parsed value through relocatePath, which is called while the constructor parses.
 */
package st.ata.mc.exim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.FileReadException;

public class PrefsParser
{
	private static final Logger LOGGER = Logger.getLogger(PrefsParser.class.getName());
	
	/**
	 * Selects which key layout the info methods read; later calls to getAccounts or getSmtpServers
	 * can change it.
	 */
	private int mVersion;
		
	/**
	 * Directory holding the parsed file; used to find the default Mail folder and passed to
	 * relocatePath.
	 */
	private File mNetscapeUserDirectory;
	
	/**
	 * Maps each key to its value as a String, with surrounding quotes removed, so a quoted "1" and
	 * an unquoted 1 are stored the same way.
	 */
	protected Hashtable mTable;
	
	private static int VERSION_4_7 = 0;
	
	private static int VERSION_6   = 1;
	
	public PrefsParser(File f)
	{
		mVersion = VERSION_6;
		// Must be set before parse runs, because parse passes it to relocatePath for every entry.
		mNetscapeUserDirectory = f.getParentFile();
		mTable = parse(f);
	}
	
	public File getDirectory()
	{
		return mNetscapeUserDirectory;
	}
	
	/**
	 * Skips only the space character, not tabs; returns s.length() when the rest of the line is
	 * spaces.
	 */
	private static int skipWhiteSpaces(String s, int pos){
		while(pos<s.length() && s.charAt(pos) == ' ')pos++;
		return pos;
	}
	
	/**
	 * Delegates to parse(Reader) and turns an IOException into a FileReadException that carries
	 * the file path; a failure while closing is only logged, so the parsed table is still
	 * returned.
	 */
	public Hashtable parse(File f){
		Hashtable table = null;
		
		FileReader fr = null;
		try
		{
			fr = new FileReader( f );
			table = parse(fr);
		} catch(IOException ie)
		{
			throw new FileReadException(0, ie, f.getAbsolutePath());
		}
		finally
		{
			if (null != fr )
			{
				try
				{
					fr.close();
				}
				catch(IOException ie)
				{
					if (null != LOGGER)
					{
						LOGGER.log(Level.SEVERE, "closing "+ f.getAbsolutePath(), ie);
					}
				}
			}
		}
		
		return table;
	}

	/**
	 * Collapses each pair of backslashes into one and copies every other character unchanged, e.g.
	 * the four characters a \ \ b become a \ b, while a lone backslash before a quote stays. The
	 * result is never longer than the input, so ch needs no resizing.
	 */
	private static String unescape(String s){
		char[] ch = new char[s.length()];
		
		int j = 0;
		int i = 0;
		
		while(i < s.length()){
			char c = s.charAt(i);
			if( c == '\\' && (i < (s.length() - 1)) && s.charAt(i+1) == '\\')i++;
			ch[j] = c;
			i++;j++;
		}

		return new String(ch, 0, j);
	}
	
//	EFFECTS: parse input and put them in table.
	public Hashtable parse(Reader in) throws IOException {
		BufferedReader br = new BufferedReader(in);
		Hashtable result = new Hashtable();
		String s;
		
		while( (s = br.readLine()) != null){
			s = s.trim();
			// The line is trimmed first, so indented comment lines are skipped too.
			if(s.startsWith("#")||s.startsWith("//"))continue;
			// Every other line that does not start with user_pref is ignored, which drops blank
			// lines and other pref functions.
			if(!s.startsWith("user_pref"))continue;
			String key = null;
			String value = null;
			
			int len = s.length();
			// Example: user_pref("mail.server_type", 1); yields key mail.server_type and value 1.
			int pos = "user_pref".length();
			pos = skipWhiteSpaces(s, pos);
			if((pos < len) && (s.charAt(pos) == '(')){
				pos++;
				pos = skipWhiteSpaces(s, pos);
				// Extract key 
				if(s.charAt(pos) == '"'){
					// A quoted key ends at the next double quote; backslashes are not considered
					// during this scan.
					pos++;
					int start = pos;
					while(pos<len && (s.charAt(pos) != '"'))pos++;
					// An unterminated quote aborts the whole parse, not just this line.
					if( pos == len )throw new RuntimeException();
					key = s.substring(start, pos);
					pos++;
				}else{
					// An unquoted key ends at the first comma or space.
					int start = pos;
					while((pos < len) && (s.charAt(pos)!=',') && (s.charAt(pos)!=' '))pos++;
					if( pos == len )throw new RuntimeException();
					key = s.substring(start, pos);
				}
				pos = skipWhiteSpaces(s, pos);
				// A comma must separate key and value; anything else aborts the parse.
				if(s.charAt(pos) != ',')throw new RuntimeException();		
				pos++;
				pos = skipWhiteSpaces(s, pos);				
				// Extract value.
				if(s.charAt(pos) == '"'){
					pos++;
					int start = pos;
					while((pos<len) && (s.charAt(pos) != '"'))pos++;
					if( pos == len )throw new RuntimeException();
					value = s.substring(start, pos);
					pos++;
				}else{
					// An unquoted value ends at ')' or a space, so true); gives true; a line
					// without either aborts the parse.
					int start = pos;
					while((pos<len) && (s.charAt(pos) != ')') && (s.charAt(pos) != ' '))pos++;
					if( pos == len )throw new RuntimeException();
					value = s.substring(start, pos);
				}				
			}
			key = unescape(key);
			// A later line with the same key replaces the earlier value.
			result.put(key, relocatePath(unescape(value), key,mNetscapeUserDirectory));
		}
		return result;
	}
	
	/**
	 * Hook for subclasses to adjust a value, for instance a path relative to parentDir; the base
	 * version returns it unchanged. It runs during construction, before any subclass field
	 * initialisers.
	 */
	protected String relocatePath(String value, String key, File parentDir){
		return value;
	}
	
	/**
	 * Returns the table held by this parser, not a copy.
	 */
	public Hashtable getMap(){
		return mTable;
	}	
	
	/**
	 * Tries the account list key first and splits it on commas and spaces. Without it, an IMAP
	 * setup (server_type "1") with a non-empty server list or a non-IMAP setup with an identity
	 * address switches to the older layout. An IMAP setup with an empty list returns an empty
	 * array and leaves mVersion unchanged.
	 */
	public String[] getAccounts(){
		// see if version 6
		String r;
		r = (String)mTable.get("mail.accountmanager.accounts");
		if(r != null ) return r.split("[, ]");
		
		String emailAddress = (String) mTable.get("mail.identity.useremail");
		
		if ( "1".equals(mTable.get("mail.server_type")) )
		{
			String r2;
			// server_type is IMAP, so get list from imap_servers
			r2 = (String)mTable.get("network.hosts.imap_servers");
			if (r2 != null )
			{
				r2 = r2.trim();
				if (r2.length() != 0)
				{
					mVersion = VERSION_4_7;

					String[] result = r2.split("[, ]");
					if (result.length != 1)
					{
						// more than 1 server
						for(int i=0; i<result.length; i++)
						{
							String user = (String)mTable.get("mail.imap.server." + result[i] + ".userName");
							if ( user == null )
							{
								user = "user"+i;
							}
							result[i] = user + "@" + result[i];
						}
						return result;
					}
					else
					{
						// only one server
						// return emailAddress
						result[0] = emailAddress;
						return result;
					}
				}
			}
		}
		else
		{
			// not IMAP, so fall back to the identity's e-mail address
			if ( emailAddress != null )
			{
				mVersion = VERSION_4_7;
				return new String[] {emailAddress};
			}
		}

		// return empty array
		return new String[0];
	}
		
	/**
	 * In the older layout only the account that isFirstEntry47 accepts gets a directory:
	 * mail.directory, or the Mail folder beside the prefs file if it exists; every other account
	 * gets null. In the newer layout the account maps to a server key, which maps to that server's
	 * directory.
	 */
	public String getRootDirectory(String account){
		String result, server;
		
		if(mVersion == VERSION_4_7){
			result = null;
			if(isFirstEntry47(account)){
				result = (String)mTable.get("mail.directory");
				if( result == null){
					// default mail dir in version 4.7
					File file = new File(mNetscapeUserDirectory, "Mail");
					if( file.exists() && file.isDirectory() ){
						result = file.getAbsolutePath();
					}
				}
			}			
		}else{
			server = (String)mTable.get("mail.account." + account + ".server");
			if( server == null )return null;
			result = (String)mTable.get("mail.server." + server + ".directory");
		}
		return result;
	}
	
	private boolean isFirstEntry47(String account){
		assert(mVersion == VERSION_4_7) : "version:" + mVersion;
		String serverTypeProperty = "network.hosts.imap_servers";
		
		if ("1".equals(mTable.get("mail.server_type")))
		{
			String r2 = (String)mTable.get(serverTypeProperty);
			if (r2 != null )
			{
				r2 = r2.trim();
				if (r2.length() != 0)
				{
					String[] s2;
					s2 = r2.split("[, ]");
					String[] info = account.split("@");
					if((s2.length > 1) && (info.length == 2) && !s2[0].equals(info[1]))return false;
				}
			}
		}
		return true;
	}
	
	public Account getAccountInfo(String account){
		Account info = new Account();
		
		if(mVersion == VERSION_4_7){
			String s, s1, s2, server;
			String[] info1;
			// In 4.7, account type is stored by mail.server_type property
			String prefix = null;
			if("1".equals(mTable.get("mail.server_type"))){
				s2 = (String)mTable.get("network.hosts.imap_servers");
				// Returns before type is set when the IMAP server list is missing or empty.
				if(s2 == null) return info;
				s2 = s2.trim();
				if(s2.length() == 0)return info;
				info.type = "imap";
				String[] s3 = s2.split("[, ]");
				// With one server the host is that server; with several it comes from the
				// account's user@host form built by getAccounts.
				if(s3.length == 1){
					server = s3[0];
				}else{
					info1 = account.split("@");
					if(info1.length != 2)return info;
					server = info1[1];
				}
				info.hostname = server;
				prefix = "mail.imap.server." + server + ".";
				info.username = (String)mTable.get(prefix + "userName");
				s = (String)mTable.get(prefix + "isSecure");
				info.isSecure = s != null && s.equals("true");
			}else{
				// assume pop
				prefix = "mail.";
				s = (String)mTable.get("network.hosts.pop_server");
				info.hostname = s == null ? "" : s;
				info.type = "pop3";					
				info.username = (String)mTable.get("mail.pop_name");

				info.leaveOnServer = "true".equals(mTable.get("mail.leave_on_server"));
				if("true".equals(mTable.get("mail.delete_mail_left_on_server"))){
					info.deleteOnDelete = true;
				}					
			}			
			if(prefix == null)return info;
			try{
				s1 = (String)mTable.get(prefix + "check_time");
				// Defaults to 10 when the key is missing or not an integer.
				info.checkInterval = s1 != null ? Integer.parseInt(s1) : 10;
			}catch(NumberFormatException nfe){
				info.checkInterval = 10;
			}
			
			s1 = (String)mTable.get(prefix + "check_new_mail");	
			info.checkAtStartup = (s1 != null) && s1.equals("true");
			
			// check if cc_self is true
			if("true".equals(mTable.get("cc_self"))){
				info.bccTo = (String)mTable.get("mail.identity.useremail");
			}else{
				info.bccTo = (String)mTable.get("mail.default_cc");
			}

			// Goes through getRootDirectory, so with several IMAP servers only the first one gets
			// a directory.
			info.directory = getRootDirectory(account);
			info.displayName = (String)mTable.get("mail.identity.username");
			info.name =  account;
			info.organization = (String)mTable.get("mail.identity.organization");
			info.replyTo = (String)mTable.get("mail.identity.reply_to");
		}else{
			String server = (String)mTable.get("mail.account." + account + ".server");
			info.hostname = (String)mTable.get("mail.server." + server + ".hostname");

			// get real hostname
			String rhn = (String)mTable.get("mail.server." + server + ".realhostname");
			if ( rhn != null )
			{
				info.hostname = rhn;
			}
			
			// The server's name is the fallback; the identity's address replaces it below when
			// present.
			info.name     = (String)mTable.get("mail.server." + server + ".name");
			info.type     = (String)mTable.get("mail.server." + server + ".type");
			info.username = (String)mTable.get("mail.server." + server + ".userName");
			info.directory = (String)mTable.get("mail.server." + server + ".directory");
			String los = (String)mTable.get("mail.server." + server + ".leave_on_server");
			
			if("true".equals(mTable.get("mail.server." + server + ".delete_mail_left_on_server"))){
				info.deleteOnDelete = true;
			}
			String s = (String)mTable.get("mail.server." + server + ".isSecure");
			info.isSecure = "true".equals(s);
			info.leaveOnServer = (los != null) && los.equals("true");
			
			// The whole identities value is used as one identity key.
			String id     = (String)mTable.get("mail.account." + account + ".identities");
			if( id != null ){
				info.displayName = (String)mTable.get("mail.identity." + id + ".fullName");
				info.replyTo = (String)mTable.get("mail.identity." + id + ".reply_to");
				info.organization = (String)mTable.get("mail.identity." + id + ".organization");
				String e = (String)mTable.get("mail.identity." + id + ".useremail");
				if( e != null){
					info.name = e;
				}
				
				// get bcc info if present.
				String s3 = (String)mTable.get("mail.identity." + id + ".bcc_other");
				// bcc_other_list wins over bcc_self; bcc_self copies info.name, which is the
				// identity address if set and otherwise the server name.
				if("true".equals(s3)){
					info.bccTo = (String)mTable.get("mail.identity." + id + ".bcc_other_list");
				} else if ("true".equals((String)mTable.get("mail.identity." + id + ".bcc_self"))){
					info.bccTo = info.name;
				}
			}

			try{
				String ps = (String)mTable.get("mail.server." + server + ".port");
				// Port 0 stands for a missing or non-numeric port entry.
				info.port = ps != null ? Integer.parseInt(ps) : 0;
			}catch(NumberFormatException nfe){
				info.port = 0;
			}
			
			try{
				String cs = (String)mTable.get("mail.server." + server + ".check_time");
				info.checkInterval = cs != null ? Integer.parseInt(cs) : 10;
			}catch(NumberFormatException nfe){
				info.checkInterval = 10;
			}
			
			// Startup checking is taken from login_at_startup, not check_new_mail as in the older
			// layout.
			String su = (String)mTable.get("mail.server." + server + ".login_at_startup");
			info.checkAtStartup = (su != null) && su.equals("true");
		}
		return info;		
	}
	
	/**
	 * Returns the mail.smtpservers list split on commas and spaces when available. Otherwise
	 * mVersion becomes VERSION_4_7, which also changes what later getAccountInfo and
	 * getRootDirectory calls read, and the single network.hosts.smtp_server is returned, or an
	 * empty array.
	 */
	public String[] getSmtpServers(){
		if(mVersion != VERSION_4_7 ){
			String r1 = (String)mTable.get("mail.smtpservers");
			
			// the smtp server list only exists in version 6
			if( r1 != null ){
				return r1.split("[, ]");
			}
		}
		
		mVersion = VERSION_4_7;
		
		String r2 = (String)mTable.get("network.hosts.smtp_server");
		return (r2 == null) ? new String[] {} : new String[] { r2 };
	}   	
	
  	public SmtpServer getSmtpServerInfo(String name){
  		SmtpServer smtp = new SmtpServer();
  		// Port 25 is always used; no port key is read.
  		smtp.port = 25;
  		if(mVersion == VERSION_4_7){
  			// The older layout has one server, so name is ignored, and the server is always the
  			// default.
  			smtp.name = (String)mTable.get("network.hosts.smtp_server");
  			String s3 = (String)mTable.get("mail.smtp.ssl");
  			// Any value of mail.smtp.ssl, even "0", marks the server secure.
  			smtp.isSecure = (s3 != null);
  			smtp.isDefault = true;
  		}else{
  			smtp.name = (String)mTable.get("mail.smtpserver." + name + ".hostname");
  			String s3 = (String)mTable.get("mail.smtpserver." + name + ".try_ssl");
  			// try_ssl missing or "0" means not secure; any other value, such as "1" or "2", means
  			// secure.
  			smtp.isSecure = s3 != null ? !"0".equals(s3) : false;
  			smtp.isDefault = name.equals((String)mTable.get("mail.smtp.defaultserver"));
  		}
  		return smtp;
  	}
  	
}
