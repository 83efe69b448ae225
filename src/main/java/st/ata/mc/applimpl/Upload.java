/*
 * Runs as a killable background task that sends each document matched by a search query over SMTP
 * and reports progress to the coordinator. doAction resolves the query to docids and drops those
 * without a summary, totalling the others' sizes as progress goals. It then opens one SMTP session
 * and sends each document in turn. After each successful send it applies the account's filter to
 * that document in its own tag transaction. SMTP errors on single messages are logged and become
 * one partial-failure report after the session stops; a cancel or any other error ends the run
 * early.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.logging.Level;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.exim.mail.smtp.CancelledException;
import st.ata.mc.exim.mail.smtp.ConnectionData;
import st.ata.mc.exim.mail.smtp.DataUploadEvent;
import st.ata.mc.exim.mail.smtp.DataUploadListener;
import st.ata.mc.exim.mail.smtp.ExceptionHandler;
import st.ata.mc.exim.mail.smtp.ISMTPClient;
import st.ata.mc.exim.mail.smtp.PartialFailureException;
import st.ata.mc.exim.mail.smtp.SMTPClient;
import st.ata.mc.exim.mail.smtp.SMTPException;
import st.ata.mc.exim.mail.smtp.SMTPProtocolException;
import st.ata.mc.exim.mail.smtp.SMTPProtocolExceptionHandler;
import st.ata.mc.exim.mail.smtp.SMTPUtil;
import st.ata.mc.filter.Filter;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.util.AList;
import st.ata.util.KT;

public class Upload extends KillableRunnable {

    private static final String CANCEL_MSG = "Mail Sending Cancelled.";

    private final Repository mRepository;

    private final String mQuery;

    private ConnectionData serverData;
    private Filter mFilter;

    /**
     * Counters read by the upload listener; mSentDocsCount is incremented before each send, so
     * progress counts the message in flight.
     */
    private int mSentDocsCount = 0;

    private int mSentBytes = 0;

    public Upload(String query, Repository repository, AList accnt, KillableCoordinator controller) {
        super(controller);
        mQuery = query;
        mRepository = repository;
        populateServerData(accnt);
        initializeFilter(accnt);
    }

    /**
     * The run counts as finished cleanly only if no repository transaction is still open, such as
     * one begun by changeDocTag whose commit did not happen.
     */
    protected boolean cleanFinish() {
        return mRepository.getTransactionMode() == TransactionData.NOTRANSACTION;
    }


    protected void doAction() throws KT.KillPendingException {
        long[] docids = getDocIds();
        // getDocIds returns null when the query fails, and that is treated like an empty result.
        if (docids == null || docids.length == 0) {
            log(Level.INFO, "No docids!!");
            return;
        }

        // Documents whose summary cannot be read are dropped here, so the list can become empty
        // even when the query found matches.
        docids = notifyProgressGoals(docids);

        if (docids.length == 0) {
            log(Level.INFO, "No docids!!");
            return;
        }
        
        ISMTPClient smtpClient = null;
        boolean throwPartialFailureException = false;
        try {
            reportMajorStep("Connecting...");
            smtpClient = makeSMTPInstance(serverData);
            smtpClient.start();
            reportMajorStep("Connected");

            // Each upload event adds its bytes to the running total and reports bytes and messages
            // as minor-step values, matching the two goals set in notifyProgressGoals.
            smtpClient.addDataUploadListener(new DataUploadListener() {
                public  void  uploadProgress(DataUploadEvent event) {
                    mSentBytes += event.getUploadedBytes();
                    mCoordinator.notifyMinorStep(new int[] {mSentBytes, mSentDocsCount});
                }
            });
        } catch (CancelledException ck) {
            reportMajorStep(CANCEL_MSG);
            return;
        } catch (Throwable th) {
            // The handler's report result, when not null, becomes the abort argument.
            Object ar = (getExceptionHandler(th)).report(th);
            if (ar != null)  mCoordinator.signalOperationAbort(0, ar);
            return;
        }

        for (int i = 0; i < docids.length; i++) {
            reportMajorStep("Sending message " + (i+1));
            try {
                mSentDocsCount++;
                sendSingleMail(smtpClient, docids[i]);
                reportMajorStep("Sent " + mSentDocsCount + "/" + docids.length + " mails");
            } catch (CancelledException ck) {
                reportMajorStep(CANCEL_MSG);
                stopQuietly(smtpClient);
                return;
            } catch (SMTPException se) {
                // An SMTP failure on one message is logged and the loop goes on with the next; the
                // flag leads to a single partial-failure report at the end.
                getExceptionHandler(se).log(se);
                throwPartialFailureException = true;
            } catch (Throwable th) {
                Object ar = (getExceptionHandler(th)).report(th);
                stopQuietly(smtpClient);
                if (ar != null)  mCoordinator.signalOperationAbort(0, ar);
                return;
            }
        }

        // An early return from the sending loop stops the session before returning.
        try {
            smtpClient.stop();
        } catch (CancelledException ck) {
            reportMajorStep(CANCEL_MSG);
            return;
        } catch (Throwable th) {
            Object ar = (getExceptionHandler(th)).report(th);
            if (ar != null)  mCoordinator.signalOperationAbort(0, ar);
            return;
        } finally {
            // Runs on every exit from stop, including a cancel or an error, so a partial failure
            // is still reported.
            if (throwPartialFailureException) {
                PartialFailureException pfe = new PartialFailureException();
                Object ar = (getExceptionHandler(pfe)).report(pfe);
                if (ar != null)  mCoordinator.signalOperationAbort(0, ar);
            }
        }
    }

    private void stopQuietly(ISMTPClient smtpClient) {
        try {
            smtpClient.stop();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sums the Size field of each found document as the byte goal. E.g. for three docids where the
     * second is unknown, the byte goal is the sum of the other two sizes, the message goal is 2,
     * and a two-element array is returned.
     */
    private long[] notifyProgressGoals(long[] docids) {
        int totalBytes = 0;
        final ArrayList foundDocids = new ArrayList(docids.length);
        for (int i = 0; i < docids.length; i++) {
            try {
                SummaryRec summaryRec = mRepository.getSummaryRec(docids[i]);
                totalBytes += summaryRec.getInt("Size");
                foundDocids.add(new Long(docids[i]));
            } catch (UnknownDocumentException ude) {
                mCoordinator.notifyMajorProblem(1,
                        "upload", "Unable to determine document content, skipping", ude );
            }
        }
        mCoordinator.notifyMajorStep("Sending mails...", 2,
                new String[]{"Bytes", "Messages" },
                new int[] {0, 0},
                new int[] {totalBytes, foundDocids.size()});
        // When nothing was skipped, the original array is returned unchanged.
        if (foundDocids.size() == docids.length) return docids;
        final long[] result = new long[foundDocids.size()];
        for (int i = 0; i < foundDocids.size(); i++) result[i] = ((Long)foundDocids.get(i)).longValue();
        return result;
    }

    private void sendSingleMail(ISMTPClient smtpClient, long docId) throws SMTPException, Exception {
        CompoundDoc mail = null;
        try {
            mail = new CompoundDoc(mRepository.getAsInputStream(docId));
            smtpClient.sendMail(mail);
            // Tags change only after sendMail returns, so a failed send leaves the document's tags
            // as they were.
            changeDocTag(docId);
        } finally {
            try {
                // The document is closed whether or not sending succeeded; a failure to close is
                // ignored.
                if(mail!=null) mail.close();
            } catch (IOException e) {
            }
        }
    }

    private void changeDocTag(long docid) {
        try {
            // A missing document or a filter failure is reported as a problem but does not stop
            // the upload.
            mRepository.beginTransaction(TransactionData.CHANGETAGS);
            final DocPlusPlus d = mRepository.makeDocPlus(docid, false);
            if (mFilter != null) mFilter.apply(d);
            mRepository.commit();
        } catch (Throwable th) {
            mCoordinator.notifyMajorProblem(0, "Could not change Doc tag!",
                    th.getMessage());
        }
    }

    private long[] getDocIds() {
        long[] docids = null;
        ParsedQuery q = new ParsedQuery(mQuery, new CaseFolderTokenListener(null));
        IndexIterator ii = null;
        PostingStream ps = null;
        try {
            ii = mRepository.getIndexes();
            ps = q.compile(ii);
            // Any failure is logged and leaves docids null; the stream and then the index are
            // closed in either case.
            docids = ParsedQuery.execute(ps);
        } catch (Throwable t) {
            getExceptionHandler(t).log(t);
        } finally {
            if (ps != null) ps.close();
            if (ii != null) ii.close();
        }
        return docids;
    }

    private ExceptionHandler getExceptionHandler(Throwable t) {
        // Protocol errors get the specialised handler; all other throwables get the general one.
        if (t instanceof SMTPProtocolException) {
            return new SMTPProtocolExceptionHandler(mCoordinator);
        } else {
            return new ExceptionHandler(mCoordinator);
        }
    }

    void reportMajorStep(String message) {
        log(Level.INFO, message);
        mCoordinator.notifyMajorStep(message);
    }

    private void log(Level logLevel, String message) {
        SMTPUtil.log(logLevel, message);
    }

    private void populateServerData(AList accnt) {
        // Each optional account field is used only when its AList type code matches the expected
        // one. Otherwise a default applies: port 25, empty user name and password, a 60000
        // timeout, and authentication and SSL off. Smtp-Server is read without a type check.
        serverData = new ConnectionData(accnt.getString("Smtp-Server"),
                accnt.getType("Smtp-Port") == 3 ? accnt.getInt("Smtp-Port") : 25,
                accnt.getType("User-Name") == 5 ? accnt.getString("User-Name") : "",
                accnt.getType("Password") == 5 ? accnt.getString("Password") : "",
                accnt.getType("Smtp-Timeout") == 3 ? accnt.getInt("Smtp-Timeout") : 60000,
                accnt.getType("Auth-Required") == 3 ? accnt.getInt("Auth-Required") != 0 : false,
                accnt.getType("Smtp-SSL") == 3 ? accnt.getInt("Smtp-SSL") > 0 : false);
    }

    private void initializeFilter(AList accnt) {
        // The filter is taken only when the account stores it with the expected type code;
        // otherwise sent documents keep their tags.
        mFilter = accnt.getType("filter") == 6 ? (Filter)accnt.getObject("filter") : null;
    }

    private ISMTPClient makeSMTPInstance(ConnectionData serverData) {
        // A system property may name an ISMTPClient class with a public constructor taking
        // ConnectionData. If the property is unset, or loading, constructing or casting fails, the
        // built-in SMTPClient is used instead.
        String cn = System.getProperty("st.ata.mc.applimpl.Upload.smtpclientclass");
        ISMTPClient result = null;
        if (cn != null) {
            Class c = null; Constructor cstr = null; Object o = null;
            try {
                c = Class.forName(cn);
                cstr = c.getConstructor(new Class[] {ConnectionData.class});
                o = cstr.newInstance(new Object[] {serverData});
                result = (ISMTPClient)o;
            } catch (Exception e) {
                // Ignore
            }
        } if (result == null) result = new SMTPClient(serverData);
        return result;
    }
}
