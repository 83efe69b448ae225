/*
 * Reads an INI-style Eudora settings file into a flat table and turns it into account and SMTP
 * descriptions for the importer. parse must run first: it fills mAccounts with the persona names
 * it meets and returns a table keyed "persona.setting". The account and SMTP lookups then read
 * that table through the inherited mTable, keyed by persona name. So the persona names returned by
 * getAccounts or getSmtpServers are the strings to pass back to getAccountInfo, getOldAccountInfo
 * or getSmtpServerInfo.
 */
package st.ata.mc.exim.eu;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Hashtable;

import st.ata.mc.exim.Account;
import st.ata.mc.exim.PrefsParser;
import st.ata.mc.exim.SmtpServer;

class EudoraPrefsParser extends PrefsParser {
    private static final int IMAP_PORT = 143;
    private static final int POP3_PORT = 110;

    /**
     * Persona names in the order their section headers appear. The list is rebuilt on every parse
     * call, and a repeated header adds its name again.
     */
    ArrayList<String> mAccounts;

    /**
     * Persona whose section is being read. Lines seen before any recognised header are keyed with
     * the prefix "null", because StringBuffer appends a null reference as that word.
     */
    String mLastPersona = null;

    public EudoraPrefsParser(File f) {
        super(f);
    }

    /**
     * Reads line by line and trims each line. A recognised section header sets the current
     * persona. Each "key=value" line below it is stored under "persona.key", with the key and
     * value trimmed. Lines without '=' are skipped.
     */
    public Hashtable parse(Reader in) throws IOException {
        mAccounts = new ArrayList<String>();
        BufferedReader br = new BufferedReader(in);
        String s;
        Hashtable result = new Hashtable();
        boolean ignore = false;

        while ((s = br.readLine()) != null) {
            String line = s.trim();

            // "[Persona-Work]" yields persona "Work", taken as the text between the prefix and the
            // closing bracket. Any header starting with "[Settings" maps to the fixed name
            // "Default".
            if (line.startsWith("[") && line.endsWith("]")) {
                if (line.startsWith("[Persona-")) {
                    mLastPersona = line.substring("[Persona-".length(), line.length() - 1);
                    ignore = false;
                } else if (line.startsWith("[Settings")) {
                    mLastPersona = "Default";
                    ignore = false;
                } else {
                    // Unrecognised sections are skipped up to the next header. The current persona
                    // keeps its old value but receives no keys from them.
                    ignore = true;
                    continue;
                }

                // The header line itself falls through to the '=' test below. It is stored only if
                // it happens to contain '='.
                mAccounts.add(mLastPersona);
            }

            if (ignore)
                continue;

            int sep;

            // Only the first '=' splits the line, so "Sig=a=b" stores the value "a=b".
            if ((sep = line.indexOf("=")) == -1)
                continue;

            // For example, "PopServer = host:995" under [Persona-Work] becomes key
            // "Work.PopServer" with value "host:995".
            String key = new StringBuffer().append(mLastPersona).append(".").append(
                    line.substring(0, sep).trim()).toString();
            String value = line.substring(sep + 1).trim();
            result.put(key, value);
        }

        return result;
    }

    /**
     * Same persona list as getSmtpServers. It is empty before parse runs.
     */
    public String[] getAccounts() {
        return mAccounts.toArray(new String[0]);
    }

    /**
     * No root directory is derived from the settings, so this always returns null.
     */
    public String getRootDirectory(String account) {
        return null;
    }

    /**
     * Returns null when UsesPOP is present and not "1", or when the PopServer entry is missing.
     */
    public Account getOldAccountInfo(String account) {
        String usesPop = (String) mTable
                .get(new StringBuffer().append(account).append(".UsesPOP").toString());
        if (usesPop != null && !usesPop.equals("1"))
            return null;

        String server = (String) mTable
                .get(new StringBuffer().append(account).append(".PopServer").toString());

        Account a = new Account();
        a.hostname = server;
        if (server == null)
            return null;
        // "host:995" splits into hostname "host" and port 995, while a bare "host" gets port 110.
        // A non-numeric port makes Integer.parseInt throw NumberFormatException out of the method.
        int sep = server.indexOf(":");
        if (sep != -1) {
            a.hostname = server.substring(0, sep);
            a.port = Integer.parseInt(server.substring(sep + 1));
        } else
            a.port = POP3_PORT;

        // Here the account name is the persona name, unlike getAccountInfo, which names the
        // account after its return address.
        a.name = account;

        a.type = "pop3";
        a.username = (String) mTable.get(new StringBuffer().append(account).append(".LoginName")
                .toString());
        a.directory = null;

        String los = (String) mTable.get(new StringBuffer().append(account).append(
                ".LeaveMailOnServer").toString());
        // leaveOnServer is set only when the key exists, so a missing key keeps the Account
        // default.
        if (los != null)
            a.leaveOnServer = los.equals("1");

        a.displayName = (String) mTable.get(new StringBuffer().append(account).append(".RealName")
                .toString());
        a.replyTo = (String) mTable.get(new StringBuffer().append(account).append(".ReturnAddress")
                .toString());

        try {
            String cs = (String) mTable.get(new StringBuffer().append(account).append(
                    ".CheckForMailEvery").toString());
            // A missing or non-numeric CheckForMailEvery falls back to 10.
            a.checkInterval = (cs != null ? Integer.parseInt(cs) : 10);
        } catch (NumberFormatException e) {
            a.checkInterval = 10;
        }
        return a;
    }

    /**
     * Resolves the UsesPOP and UsesIMAP flags into a POP3 or IMAP account. Either type takes its
     * host from PopServer. It returns null for contradictory or unknown flag values, or when
     * PopServer is absent.
     */
    public Account getAccountInfo(String account) {
        String usesPop = (String) mTable
                .get(new StringBuffer().append(account).append(".UsesPOP").toString());
        String usesIMAP = (String) mTable
                .get(new StringBuffer().append(account).append(".UsesIMAP").toString());

        boolean isPopAccount = true;

        // With only one of the two flags set, a missing IMAP flag is taken as "0" and a missing
        // POP flag as the opposite of the IMAP one.
        if (usesPop == null && usesIMAP == null) {
            // Neither flag is set: default to a POP account
            usesPop = "1";
            usesIMAP = "0";
        }
        if (usesIMAP == null)
            usesIMAP = "0";
        if (usesPop == null)
            usesPop = usesIMAP.equals("1") ? "0" : "1";

        Account a = new Account();

        // After defaulting, only POP "1" with IMAP "0", or POP "0" with IMAP "1", is accepted.
        // Both "1", both "0", or any other value returns null.
        if (usesPop.equals("1") && usesIMAP.equals("0"))
            a.type = "pop3";
        else if (usesPop.equals("0") && usesIMAP.equals("1")) {
            isPopAccount = false;
            a.type = "imap";
        } else
            return null;

        // IMAP accounts also read their host from the PopServer key. No separate IMAP server key
        // is consulted.
        String server = (String) mTable.get(new StringBuffer().append(account).append(".PopServer")
                .toString());
        a.hostname = server;
        if (server == null)
            return null;

        // Without an explicit ":port", the default depends on the resolved type. POP3 gets 110 and
        // IMAP gets 143, so UsesIMAP=1 with PopServer "host" gives host:143.
        int sep = server.indexOf(":");
        if (sep != -1) {
            a.hostname = server.substring(0, sep);
            a.port = Integer.parseInt(server.substring(sep + 1));
        } else if (isPopAccount)
            a.port = POP3_PORT;
        else
            a.port = IMAP_PORT;

        a.username = (String) mTable.get(new StringBuffer().append(account).append(".LoginName")
                .toString());
        a.directory = null;

        String los = (String) mTable.get(new StringBuffer().append(account).append(
                ".LeaveMailOnServer").toString());
        if (los != null)
            a.leaveOnServer = los.equals("1");

        a.displayName = (String) mTable.get(new StringBuffer().append(account).append(".RealName")
                .toString());
        a.replyTo = (String) mTable.get(new StringBuffer().append(account).append(".ReturnAddress")
                .toString());
        // The account name comes from ReturnAddress, so it is null when that key is missing.
        a.name = a.replyTo;

        try {
            String cs = (String) mTable.get(new StringBuffer().append(account).append(
                    ".CheckForMailEvery").toString());
            a.checkInterval = (cs != null ? Integer.parseInt(cs) : 10);
        } catch (NumberFormatException e) {
            a.checkInterval = 10;
        }
        return a;
    }

    /**
     * Every persona counts as one SMTP entry, so the names match getAccounts.
     */
    public String[] getSmtpServers() {
        return (String[]) mAccounts.toArray(new String[0]);
    }

    /**
     * Server name is the persona's SMTPServer value, which is null if absent. Only the "Default"
     * persona is marked default, and the port is always 25.
     */
    public SmtpServer getSmtpServerInfo(String account) {
        SmtpServer s = new SmtpServer();
        s.name = (String) mTable.get(new StringBuffer().append(account).append(".SMTPServer")
                .toString());
        s.isDefault = account.equals("Default");
        s.port = 25;
        return s;
    }
}
