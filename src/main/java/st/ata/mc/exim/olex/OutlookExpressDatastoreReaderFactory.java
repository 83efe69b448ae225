/*
 * Turns a parameter list into an OutlookExpressDatastoreReader. It reads the store directory from
 * "olex-directory" and makes two passes over the same "accounts" entries: the first builds Account
 * objects and the second builds SmtpServer objects. Entries with no "type" key go into both lists.
 * Entries typed "account" become accounts only, and entries typed "smtp-server" become SMTP
 * servers only. The directory, both arrays and the coordinator are handed to the reader's
 * constructor.
 */
package st.ata.mc.exim.olex;

import java.io.File;
import java.util.ArrayList;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.mc.exim.SmtpServer;
import st.ata.util.AList;

/**
 * Factory to create a new OutlookExpressDatastoreReader
 */
public class OutlookExpressDatastoreReaderFactory implements DatastoreReaderFactory {

  /**
   * When "accounts" is absent or of another type, both passes see an empty array, and the reader
   * gets zero accounts and zero SMTP servers.
   */
  public DatastoreReader create(AList params, OpNotifier coordinator) {
    File olexDirectory = new File(params.getString("olex-directory"));
    AList[] pop3Server;
    // 129 is the AList type code for an array of ALists
    if (params.getType("accounts") == 129) {
      pop3Server = params.getAListArray("accounts");
    } else {
      pop3Server = new AList[0];
    }
    ArrayList accountList = new ArrayList();
    // The null check lets both loops run safely even if getAListArray returns null.
    for (int i = 0; pop3Server != null && i < pop3Server.length; i++) {
      AList entry = pop3Server[i];
      Account tb = new Account();
      tb.directory = null;
      // The "type" key only filters here: anything but "account" skips the entry. The server keys
      // below then overwrite tb.type.
      if (entry.containsKey("type")) {
        String type = entry.getString("type");
        if (type.equals("account")) {
          tb.type = type;
        } else {
          continue;
        }
      }
      // A POP server wins over an IMAP server when both are present. An entry with neither keeps
      // type "account" and has no hostname.
      if (entry.containsKey("pop-server")) {
        tb.type = "pop3";
        tb.hostname = entry.getString("pop-server");
      } else if (entry.containsKey("imap-server")) {
        tb.type = "imap";
        tb.hostname = entry.getString("imap-server");
      } else {
        tb.type = "account";
      }

      // Port, user id and SSL flag follow the same POP-before-IMAP precedence. Any key that is
      // absent leaves the field at whatever Account starts with.
      if (entry.containsKey("pop-port")) {
        tb.port = entry.getInt("pop-port");
      } else if (entry.containsKey("imap-port")) {
        tb.port = entry.getInt("imap-port");
      }

      if (entry.containsKey("pop-id")) {
        tb.username = entry.getString("pop-id");
      } else if (entry.containsKey("imap-id")) {
        tb.username = entry.getString("imap-id");
      }

      if (entry.containsKey("remember-password")) {
        tb.rememberPassword = entry.getInt("remember-password") != 0;
      }

      if (entry.containsKey("specific-smtp-enabled")) {
        tb.specificSmtpServerEnabled = entry.getInt("specific-smtp-enabled") != 0;
      }

      if (entry.containsKey("specific-smtp-server")) {
        tb.specificSmtpServer = entry.getString("specific-smtp-server");
      }

      if (entry.containsKey("name")) {
        tb.name = entry.getString("name");
      }

      if (entry.containsKey("display-name")) {
        tb.displayName = entry.getString("display-name");
      }

      if (entry.containsKey("organization")) {
        tb.organization = entry.getString("organization");
      }

      if (entry.containsKey("reply-to")) {
        tb.replyTo = entry.getString("reply-to");
      }

      if (entry.containsKey("bcc-to")) {
        tb.bccTo = entry.getString("bcc-to");
      }

      // The flag is inverted. For example, "delete" = 1 gives leaveOnServer false, and "delete" =
      // 0 gives true.
      if (entry.containsKey("delete")) {
        tb.leaveOnServer = entry.getInt("delete") == 0;
      }

      if (entry.containsKey("check-interval")) {
        tb.checkInterval = entry.getInt("check-interval");
      }

      if (entry.containsKey("check-at-startup")) {
        tb.checkAtStartup = entry.getInt("check-at-startup") != 0;
      }

      if (entry.containsKey("pop-ssl")) {
        tb.isSecure = entry.getInt("pop-ssl") != 0;
      } else if (entry.containsKey("imap-ssl")) {
        tb.isSecure = entry.getInt("imap-ssl") != 0;
      }

      if (entry.containsKey("delete-on-delete")) {
        tb.deleteOnDelete = entry.getInt("delete-on-delete") != 0;
      }

      accountList.add(tb);
    }
    // The typed array argument makes toArray return Account[]. An empty list yields a zero-length
    // array.
    Account[] accounts = (Account[]) accountList.toArray(new Account[accountList.size()]);

    // Smtp-servers
    ArrayList smtpServerList = new ArrayList();
    for (int i = 0; pop3Server != null && i < pop3Server.length; i++) {
      AList entry = pop3Server[i];
      SmtpServer itemEntry = new SmtpServer();
      String type;
      // The assignment to type runs only when the key exists, because of the short-circuit. An
      // untyped entry that already produced an Account therefore also produces an SmtpServer here.
      if (!entry.containsKey("type") || (type = entry.getString("type")).equals("smtp-server")) {
        if (entry.containsKey("name")) {
          itemEntry.name = entry.getString("name");
        }
        if (entry.containsKey("smtp-port")) {
          itemEntry.port = entry.getInt("smtp-port");
        }
        if (entry.containsKey("is-default")) {
          itemEntry.isDefault = entry.getInt("is-default") != 0;
        }
        if (entry.containsKey("smtp-ssl")) {
          itemEntry.isSecure = entry.getInt("smtp-ssl") != 0;
        }
        if (entry.containsKey("smtp-authentication-required")) {
          itemEntry.isAuthenticated = entry.getInt("smtp-authentication-required") != 0;
        }
        if (entry.containsKey("smtp-user-name")) {
          itemEntry.username = entry.getString("smtp-user-name");
        }
        smtpServerList.add(itemEntry);
      }
    }
    SmtpServer[] smtpServers = (SmtpServer[]) smtpServerList.toArray(new SmtpServer[smtpServerList.size()]);

    return new OutlookExpressDatastoreReader(olexDirectory, accounts, smtpServers, coordinator);
  }
}
