/*
 * Runs one import from a named mail source as a killable task that reports to a
 * KillableCoordinator. create builds a DatastoreReader, stores a root folder name in a static
 * field, and clears import flags from the parameters. doAction then checks disk space and sends
 * each account, SMTP server and folder to the coordinator through blocking interact calls. It
 * queues every item as a BloombaItem together with a map from container to the folder name the
 * coordinator returned, then waits for the queue to drain. getTagStrategy supplies the tag rules
 * applied to each stored document.
 */
package st.ata.mc.applimpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderManager;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.SmtpServer;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.util.AList;
import st.ata.util.ClosableIterator;
import st.ata.util.HashtableAList;
import st.ata.util.KT;
import st.ata.util.X;

/**
 * One instance serves one run; every import flag starts true and only create can turn flags off,
 * before doAction runs.
 */
public class Import extends KillableRunnable {
    private static final Logger LOGGER = Logger.getLogger(Import.class.getName());

    private final String mName;

    private final BloombaItemQueue mQueue;

    private final DatastoreReader mReader;

    /**
     * Static, so it is shared by all instances; setRootFolder leaves it unchanged for vcf,
     * netscape4x and ics sources. getAbsolutePath and getFolderNameUsingCN call methods on it, so
     * it must be non-null before any container is processed.
     */
    private static String mRootFolderName;

    /**
     * A negative value skips the disk-space check; the four-argument create passes -1.
     */
    private final long mFreeDiskSpace;

    static final String LOW_DISK_SPACE_TITLE = "Cannot Import - Low Disk Space";

    private boolean mImportAccounts = true;

    private boolean mImportFolders = true;

    private boolean mImportMessages = true;

    private boolean mImportContacts = true;

    private boolean mImportCalendar = true;

    private boolean mImportRules = true;

    /** The "tags" parameter: tags every imported document gets. */
    private String[] mTags = new String[0];

    /**
     * These defaults apply only when an account's port is 0, chosen by protocol and isSecure.
     */
    private static final int IMAP_PORT = 143;

    private static final int POP3_PORT = 110;

    private static final int SIMAP_PORT = 993;

    private static final int SPOP3_PORT = 995;

    private Import(String name, BloombaItemQueue queue, DatastoreReader reader,
            KillableCoordinator coordinator, long freeDiskSpace) {
        super(coordinator);
        mName = name;
        mQueue = queue;
        mReader = reader;
        mFreeDiskSpace = freeDiskSpace;
    }

    /**
     * Work runs in a fixed order: progress setup, disk check, accounts, SMTP servers, containers,
     * then items. Kill requests are checked between phases and before each item.
     */
    protected void doAction() throws KT.KillPendingException {
        KT kt = KT.currentKTThread();
        try {
            // Matches the two notifyMajorStep calls below, "Initializing Importer" and
            // "Importing".
            int maxSteps = 2;

            mCoordinator.notifyMajorStep("Initializing Importer", maxSteps,
                    new String[] { "Bytes", "Messages" }, new int[] { 0, 0 },
                    new int[] { -1, -1 });
            // Only byte counts for the enabled item kinds are summed, so disabled kinds do not
            // count against free space.
            long totalLength = mReader.getItemBytes(mImportMessages,
                    mImportContacts, mImportCalendar);
            if (mFreeDiskSpace >= 0) {
                // Reads a system property of that name as an integer and falls back to 3 when it
                // is absent.
                int freeSpaceMultiple = Integer.getInteger(
                        "st.ata.mc.applimpl.Import.freeSpaceMultiple", 3)
                        .intValue();
                // Example: 100,000,000 bytes to import times 3, minus 250,000,000 free, gives
                // 50,000,000; that is positive, so the import stops and asks for ceil(50,000,000 /
                // 1e6) = 50 Megabytes.
                long freeSpaceReq = totalLength * freeSpaceMultiple - mFreeDiskSpace;
                LOGGER
                        .info(new StringBuffer().append("totalLength=").append(
                                totalLength).toString());
                LOGGER
                        .info(new StringBuffer().append("diskSpace=").append(
                                mFreeDiskSpace).toString());
                LOGGER.info(new StringBuffer().append("freeSpaceMultiple=")
                        .append(freeSpaceMultiple).toString());
                LOGGER.info(new StringBuffer().append("freeSpaceReq=").append(
                        freeSpaceReq).toString());
                if (freeSpaceReq > 0) {
                    Object note = mCoordinator
                            .notifyMajorProblem(
                                    0,
                                    LOW_DISK_SPACE_TITLE,
                                    new StringBuffer()
                                            .append(
                                                    "There is not enough free disk space to perform import. Please free at least ")
                                            .append(
                                                    (int) Math
                                                            .ceil((double) freeSpaceReq / 1e6))
                                            .append(" Megabytes.").toString());
                    // Caught by the handler below, which passes this note to signalOperationAbort;
                    // the finally block still closes the reader.
                    throw new DatastoreReader.FatalReaderException(note);
                }
            }
            mCoordinator.notifyMajorStep("Importing", maxSteps, new String[] {
                    "Bytes", "Messages" }, new int[] { 0, 0 },
                    new int[] { (int) totalLength, -1 });

            // Accounts and SMTP servers are both governed by the single accounts flag.
            if (mImportAccounts) {
                Account[] accounts = mReader.getAccounts();
                interactAccounts(accounts);
                KT.checkKillPending(kt);

                SmtpServer[] smtpServers = mReader.getSmtpServers();
                interactSmtpServers(smtpServers);
                KT.checkKillPending(kt);
            }

            Map folderMap = null;
            {
                // Containers are always read; interactItemContainers drops the ones whose kind is
                // disabled.
                ItemContainer[] containers = mReader.getItemContainers();
                folderMap = interactItemContainers(containers);
                KT.checkKillPending(kt);

            }

            {
                // Every item shares the same folderMap, so the consumer can turn an item's
                // containers into the names the coordinator assigned.
                ClosableIterator iter = mReader.getItems(mImportMessages,
                        mImportContacts, mImportCalendar);

                Item item;
                while (iter.hasNext()) {
                    // Checking before each dequeue lets a kill stop queuing in the middle of a
                    // large source.
                    KT.checkKillPending(kt);
                    item = (Item) iter.next();
                    mQueue.enqueue(new BloombaItem(item.contenttype, mName,
                            null, item, folderMap));
                }
            }

            // Blocks until the queue reports done, so the reader is closed only after queued items
            // have been handled.
            mQueue.waitForDone();
        } catch (DatastoreReader.FatalReaderException e) {
            int en = 0;
            // Abort code 0 goes out with the notification object that the reader exception
            // carried.
            mCoordinator.signalOperationAbort(en, e.notification);
        } finally {
            // Runs on success, on a fatal reader error and on a kill exception, so the reader is
            // closed on every path out.
            mReader.close();
        }
    }

    protected boolean cleanFinish() {
        return true;
    }

    /**
     * Sends one "account" record per usable account, and each interact call blocks until the
     * coordinator replies. Accounts without a type, name or hostname are skipped, as are accounts
     * whose type is neither pop3 nor imap.
     */
    private void interactAccounts(Account[] accounts) {
        for (int i = 0; i < accounts.length; i++) {
            Account account = accounts[i];
            if ((account.type == null) || (account.name == null)
                    || (account.hostname == null)) {
                continue;
            }
            AList accountParams = new HashtableAList();
            accountParams.putString("type", "account");
            accountParams.putString("name", account.name);
            accountParams.putString("organization",
                    account.organization != null ? account.organization : "");
            accountParams.putString("reply-to",
                    account.replyTo != null ? account.replyTo : "");
            accountParams.putInt("check-interval",
                    account.checkInterval);
            accountParams.putInt("check-at-startup", account.checkAtStartup ? 1
                    : 0);
            accountParams.putString("display-name",
                    account.displayName != null ? account.displayName : "");
            // "delete" is the inverse of leaveOnServer, and "leave-on-server" is added only when
            // the account keeps mail on the server.
            accountParams.putInt("delete", account.leaveOnServer ? 0 : 1);
            if (account.bccTo != null) {
                accountParams.putString("bcc-to", account.bccTo);
            }

            if (account.deleteOnDelete) {
                accountParams.putInt("delete-on-delete", 1);
            }
            if (account.leaveOnServer) {
                accountParams.putInt("leave-on-server", 1);
            }

            if (account.type.equals("pop3")) {
                accountParams.putString("pop-server", account.hostname);
                accountParams.putString("pop-id", account.username);
                // Example: a pop3 account with port 0 and isSecure false gets 110; the same
                // account with isSecure true gets 995. A nonzero port is always kept.
                accountParams.putInt("pop-port", (account.port != 0) ? account.port : (account.isSecure) ? SPOP3_PORT : POP3_PORT);
                accountParams.putInt("pop-ssl", account.isSecure ? 1 : 0);
            } else if (account.type.equals("imap")) {
                accountParams.putString("imap-server", account.hostname);
                accountParams.putString("imap-id", account.username);
                // Example: an imap account with port 0 and isSecure true gets 993.
                accountParams.putInt("imap-port", (account.port != 0) ? account.port : (account.isSecure) ? SIMAP_PORT : IMAP_PORT);
                accountParams.putInt("imap-ssl", account.isSecure ? 1 : 0);
            } else { // other account types are not imported
                continue;
            }

            // Logged after the type check, so only accounts that are actually sent appear in the
            // log.
            LOGGER.info(new StringBuffer().append(
                    "Importing account; name=").append(account.name)
                    .append(" type=").append(account.type).append(" server=").append(account.hostname).append(":")
                    .append(account.port).append(" id=")
                    .append(account.username).append(" leaveOnServer=")
                    .append(account.leaveOnServer).append(
                            " displayName=").append(account.displayName)
                    .append(" org=").append(account.organization).append(
                            " replyTo:").append(account.replyTo).append(
                            " checkInterval=").append(account.checkInterval)
                    .append(" checkAtStartup=").append(account.checkAtStartup)
                    .toString());
            try {
                mCoordinator.interact(accountParams);
            } catch (InterruptedException e) {
                // An interrupt while waiting for the coordinator is passed to X.fail, and the loop
                // does not resume normally.
                X.fail("interrupted");
            }
        }
    }

    /**
     * Unlike accounts, SMTP servers are never skipped; a missing name becomes an empty string, and
     * "smtp-port" is left out when the port is 0.
     */
    private void interactSmtpServers(SmtpServer[] smtpServers) {
        for (int i = 0; i < smtpServers.length; i++) {
            SmtpServer server = smtpServers[i];
            AList serverParams = new HashtableAList();
            serverParams.putString("type", "smtp-server");
            serverParams.putString("name",
                    server.name != null ? server.name : "");
            serverParams.putInt("is-default", server.isDefault ? 1
                    : 0);
            if (server.port != 0) {
                serverParams.putInt("smtp-port",
                        server.port);
            }
            serverParams.putInt("smtp-ssl", server.isSecure ? 1 : 0);

            LOGGER.info(new StringBuffer().append(
                    "Importing SMTP account; name=").append(server.name)
                    .append(":").append(server.port).append(" isDefault=")
                    .append(server.isDefault).toString());
            try {
                mCoordinator.interact(serverParams);
            } catch (InterruptedException e) {
                X.fail("interrupted");
            }
        }
    }

    /**
     * Builds the folder map that doAction attaches to every queued item: each sent container maps
     * to the name the coordinator replied with. The key "Root-Folder" maps to the root name. After
     * the last container, one "folderscomplete" record with empty fields ends the folder list.
     */
    private Map interactItemContainers(ItemContainer[] containers)
            throws KT.KillPendingException {
        KT kt = KT.currentKTThread();
        Map conatinerMap = new HashMap();
        for (int i = 0; i < containers.length; i++) {
            ItemContainer container = containers[i];
            String fname = getHierarchyPath(container);
            // A null path means the container or its name was null.
            if (fname == null) {
                continue;
            }

            // container types: 1 = folder, 2 = calendar, 3 = address book
            int type = container.type;
            // A container is kept only when its kind is enabled: 1 needs folders, 2 needs
            // calendar, 3 needs contacts. Any other type value is always skipped. For example,
            // type 2 with calendar import off is dropped.
            if (!(mImportCalendar && type == 2)
                    && !(mImportFolders && type == 1)
                    && !(mImportContacts && type == 3)) {
                continue;
            }

            fname = updateFolderName(fname);
            // updateFolderName returns "" for source roots and for paths outside the kept subtree.
            if (fname.equals("")) {
                continue;
            }

            fname = getAbsolutePath(fname);

            AList folderParams = new HashtableAList();
            folderParams
                    .putString("client-name", mName);
            // Types other than 1, 2 and 3 cannot reach this point, so the fallback is only ever
            // used for type 3.
            folderParams.putString("type",
                    type == 1 ? "folder"
                            : (type == 2 ? "calendar"
                                    : "addressbook"));
            folderParams.putString("name", fname);

            if (type == 1) {
                // Example: commontype 0 is "mixed", while 2, 3 and 6 all become "sent". Any other
                // value, including 1 and 4, becomes "default".
                int ct = container.commontype;
                String displayType;
                if (ct == 0) {
                    displayType = "mixed";
                } else if (ct == 2) {
                    displayType = "sent"; // Outbox shown like sent
                } else if (ct == 3) {
                    displayType = "sent";
                } else if (ct == 6) {
                    displayType = "sent"; // Drafts shown like sent
                } else {
                    displayType = "default";
                }
                folderParams.putString("display-type", displayType);
            }
            folderParams.putString("refresh", "no");

            try {
                // The reply replaces the request, so the name stored below is the one the
                // coordinator returned, which may differ from the one sent.
                folderParams = mCoordinator.interact(folderParams);
            } catch (InterruptedException e) {
                X.fail("interrupted");
            }
            conatinerMap.put(container, folderParams.getString("name"));
            KT.checkKillPending(kt);
        }
        AList list = new HashtableAList();
        list.putString("client-name", mName);
        list.putString("type", "folderscomplete");
        list.putString("name", "");
        list.putString("display-type", "");
        list.putString("refresh", "");
        try {
            // Sent after all folders so the coordinator sees the folder list as finished before
            // any item is queued.
            list = mCoordinator.interact(list);
        } catch (InterruptedException e) {
            X.fail("interrupted");
        }
        // This string key shares the map with ItemContainer keys, so readers of the map must not
        // assume every key is a container.
        conatinerMap.put("Root-Folder", mRootFolderName);
        return conatinerMap;
    }

    /**
     * Leaves the name unchanged when the root is empty. For mbox sources every folder collapses
     * onto the root itself, and names starting with "Trash" go under "<top>/". Example: root
     * "Imported" with "Inbox/Work" gives "Imported/Inbox/Work", while "Trash/Old" gives
     * "<top>/Trash/Old".
     */
    private String getAbsolutePath(String fname) {
        if (mRootFolderName.length() > 0) {
            if (mName.equals("mbox")) {
                fname = mRootFolderName;
            } else if (fname.startsWith("Trash")) {
                fname = new StringBuffer().append("<top>/").append(fname)
                        .toString();
            } else {
                fname = new StringBuffer().append(mRootFolderName).append("/")
                        .append(fname).toString();
            }
        }
        return fname;
    }

    /**
     * Only two source names are rewritten; all others pass through unchanged. Outlook Express
     * keeps only paths under "Outlook Express/Local Folders", so "Outlook Express/Local
     * Folders/Inbox" becomes "Inbox" and the bare root becomes "". Outlook strips "Personal
     * Folders/", and the bare "Personal Folders" becomes "".
     */
    private String updateFolderName(String fname) {
        if (mName.equals("outlookexpress")) {
            String oelf1 = "Outlook Express/Local Folders/";
            String oelf2 = "Outlook Express/Local Folders";
            if (!fname.startsWith(oelf2)) {
                return "";
            }
            String oe = "Outlook Express";
            if (fname.startsWith(oelf1)) {
                fname = fname.substring(oelf1.length());
            } else if (fname.equals(oelf2)) {
                // Ignore OE root folder
                fname = "";
            } else if (fname.equals(oe)) {
                // Ignore OE root folder
                fname = "";
            }
        } else if (mName.equals("outlook")) {
            String olpf1 = "Personal Folders/";
            String olpf2 = "Personal Folders";
            if (fname.startsWith(olpf1)) {
                fname = fname.substring(olpf1.length());
            } else if (fname.equals(olpf2)) {
                // Ignore OL root folder
                fname = "";
            }
        }
        return fname;
    }

    /*
     * Returns a '/' delimited path to this folder name
     */
    private String getHierarchyPath(ItemContainer folder) {
        // Builds the path recursively from the top ancestor down, replacing each level's name with
        // a well-known name where getFolderNameUsingCN gives one. Slashes inside a non-top name
        // become "-" so they cannot add levels. Example: parent "Personal Folders" with child
        // "A/B" gives "Personal Folders/A-B".
        String fname = null;
        if ((folder == null) || (folder.name == null)) {
            return null;
        }
        fname = getFolderNameUsingCN(folder);
        if (fname == null)
            fname = folder.name;

        // A top-level name is returned before slash replacement, so any slash it contains stays as
        // a path separator.
        if (folder.parent == null) {
            return fname;
        }

        if (fname.indexOf("/") != -1) {
            fname = fname.replaceAll("/", "-");
        }

        String pathName = getHierarchyPath(folder.parent);
        // A parent that resolves to null or "" adds no prefix, so the child's name stands alone.
        if (pathName != null && !pathName.equals("")) {
            fname = new StringBuffer().append(pathName).append("/").append(
                    fname).toString();
        }

        return fname;

    }

    /**
     * commontype 4 always becomes "Trash", whatever the root. Other standard names apply only when
     * the root is "<top>": 6 Drafts, 1 Inbox, 2 Outbox, 3 Sent Items, and 7 keeps its own name. A
     * null result makes the caller use the folder's own name.
     */
    private String getFolderNameUsingCN(ItemContainer folder) {
        // Maps well-known common types to their standard folder names
        if (folder.commontype == 4) {
            return "Trash";
        } else if (mRootFolderName.equals("<top>")
                && folder.commontype != 0) {
            if (folder.commontype == 6)
                return "Drafts";
            else if (folder.commontype == 1)
                return "Inbox";
            else if (folder.commontype == 2)
                return "Outbox";
            else if (folder.commontype == 3)
                return "Sent Items";
            else if (folder.commontype == 7)
                return folder.name; // return same name for contacts
            else
                assert (false);
        }
        return null;
    }

    /**
     * applyTags removes tags first, then adds them, then runs the filter. In that order, freshly
     * added "$F_" and mark tags survive the removal pass, and the filter sees the final tag set.
     */
    public TagStrategy getTagStrategy() {
        TagStrategy tagStrategy = new TagStrategy() {
            public void applyTags(BloombaItem item, DocPlusPlus doc,
                    Filter filter) {
                removeTags(item, doc);
                addTags(item, doc);
                applyFilter(doc, filter);
            }

            private void addTags(BloombaItem item, DocPlusPlus doc) {
                Set result = new HashSet();
                addMarks(result, item.getMarks());
                addFolders(result, item);
                // mTags is merged into the same set, so a tag that is also a mark or a folder tag
                // is added only once.
                result.addAll(Arrays.asList(mTags));
                String[] tags = (String[]) result.toArray(new String[result
                        .size()]);
                doc.addTags(tags);
            }

            // New documents lose nothing. An existing document loses every "$F_" tag and every tag
            // in getRemoveMarksSet. It also loses "extinct" unless the item was deleted in the
            // source and is also tagged "$F_Deleted" locally. Example: an item marked "trash" on a
            // document tagged "$F_Deleted/x" keeps "extinct".
            private void removeTags(BloombaItem item, DocPlusPlus doc) {
                Set result = new HashSet();
                if (!doc.isNew()) {
                    boolean deletedInImport = false;
                    {
                        String[] marks = item.getMarks();
                        for (int i = 0; i < marks.length; i++) {
                            if (marks[i].equals("trash")) {
                                deletedInImport = true;
                                break;
                            }
                        }
                    }
                    if (!deletedInImport) {
                        // An item counts as deleted in the source if any of its containers has
                        // commontype 4, even without a "trash" mark.
                        ItemContainer[] folders = item.getContainers();
                        for (int i = 0; i < folders.length; i++) {
                            if (folders[i].commontype == 4) {
                                deletedInImport = true;
                                break;
                            }
                        }
                    }

                    boolean deletedLocally = false;
                    String[] tags = doc.getTags();
                    for (int i = 0; i < tags.length; i++) {
                        if (tags[i].equals("$F_Deleted")
                                || tags[i].startsWith("$F_Deleted/")) {
                            deletedLocally = true;
                            break;
                        }
                    }
                    if (!deletedInImport || !deletedLocally) {
                        result.add("extinct");
                    }

                    Set marksSet = getRemoveMarksSet();
                    for (int i = 0; i < tags.length; i++) {
                        if (tags[i].startsWith("$F_")
                                || marksSet.contains(tags[i])) {
                            result.add(tags[i]);
                        }
                    }
                }

                String[] tags = (String[]) result.toArray(new String[result
                        .size()]);
                doc.removeTags(tags);
            }

            private void applyFilter(DocPlusPlus doc, Filter filter) {
                filter.apply(doc);
            }
        };
        return tagStrategy;
    }

    /**
     * Passes -1 for free disk space, so runs created this way skip the disk-space check.
     */
    public static Import create(String name, AList params,
            BloombaItemQueue queue, KillableCoordinator coordinator) {
        return create(name, params, queue, coordinator, -1L);
    }

    /**
     * The reader is created first; if that fails, the reader error is wrapped in a
     * MailClientException with code 1 and nothing else is set up. The root folder is then stored,
     * and tags and ignore options are applied to the new instance before it is returned.
     */
    public static Import create(String name, AList params,
            BloombaItemQueue queue, KillableCoordinator coordinator,
            long freeDiskSpace) {
        DatastoreReader reader;
        try {
            reader = DatastoreReaderManager.create(name, params, coordinator);
        } catch (DatastoreReader.FatalReaderException e) {
            throw new MailClientException(
                    1,
                    new StringBuffer().append(
                            "Unable to initalize importer ")
                            .append(e).toString(), e);
        }

        setRootFolder(name, params);

        Import importer = new Import(name, queue, reader, coordinator, freeDiskSpace);
        // "tags" is read only when getType reports 133, the same code checked for "import-ignore"
        // below.
        if (params.getType("tags") == 133) {
            importer.mTags = params.getStringArray("tags");
        }
        int type = params.getType("import-ignore");
        if (type == 133) {
            String[] importIgnore = params.getStringArray("import-ignore");

            for (int i = 0; i < importIgnore.length; i++) {
                X.check(importIgnore[i] != null);

                // Each entry clears one flag. An entry that matches none of the earlier names is
                // logged as the rules case and then given to X.check as a comparison with "rules".
                if (importIgnore[i].equals("accounts")) {
                    LOGGER.info("User specified no account import");
                    importer.importAccounts(false);
                } else if (importIgnore[i].equals("folders")) {
                    LOGGER.info("User specified no folder import");
                    importer.importFolders(false);
                } else if (importIgnore[i].equals("messages")) {
                    LOGGER.info("User specified no message import");
                    importer.importMessages(false);
                } else if (importIgnore[i].equals("contacts")) {
                    LOGGER.info("User specified no contacts to import");
                    importer.importContacts(false);
                } else if (importIgnore[i].equals("calendar")) {
                    LOGGER.info("User specified no calendar to import");
                    importer.importCalendar(false);
                } else {
                    LOGGER.info("User specified no rule import");
                    X.check(importIgnore[i].equals("rules"));
                    importer.importRules(false);
                }

            }
        } else {
            // When "import-ignore" is not type 133, its type must be 0, and the type value is
            // passed as the check message.
            X.check(type == 0, type + "");
        }
        return importer;
    }

    /**
     * For vcf, netscape4x and ics the static root keeps whatever an earlier create stored.
     */
    private static void setRootFolder(String name, AList params) {
        if (name.equals("vcf") || name.equals("netscape4x")
                || name.equals("ics")) {
            // do nothing
        } else {
            mRootFolderName = params.getString("Root-Folder");
        }
    }

    /**
     * These setters are private and used only by create, so flags are fixed before doAction reads
     * them.
     */
    private void importRules(boolean b) {
        mImportRules = b;
    }

    private void importCalendar(boolean b) {
        mImportCalendar = b;
    }

    private void importContacts(boolean b) {
        mImportContacts = b;
    }

    private void importMessages(boolean b) {
        mImportMessages = b;
    }

    private void importFolders(boolean b) {
        mImportFolders = b;
    }

    private void importAccounts(boolean b) {
        mImportAccounts = b;
    }

}
