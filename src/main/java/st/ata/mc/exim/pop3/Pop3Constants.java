/*
 * Constants for the POP3 client: default ports, progress status strings, and the command and reply
 * keywords as Text values.
 */
package st.ata.mc.exim.pop3;

import st.ata.util.Text;

interface Pop3Constants {
  /**
   * TCP port number for POP3 (110).
   */
  int POP3_PORT = 110;
  /**
   * Port used for POP3 over SSL/TLS.
   */
  int SSL_POP3_PORT = 995;
  String AUTHENTICATING = "Authenticating";
  String AUTHENTICATED = "Authenticated";
  String AUTHENTICATION_FAILED = "Authentication failed: ";

  Text USER = new Text("USER");
  Text PASS = new Text("PASS");

  /**
   * Status markers that begin each POP3 server reply.
   */
  Text OK = new Text("+OK");
  Text ERR = new Text("-ERR");

  Text RETR = new Text("RETR");
  Text DELE = new Text("DELE");
  Text LIST = new Text("LIST");
  Text RSET = new Text("RSET");
  Text UIDL = new Text("UIDL");
  Text QUIT = new Text("QUIT");

}
