/*
 * Runs one IMAP mail-fetching session over a plain or SSL socket: connect opens the socket, does
 * the SSL handshake and reads the greeting; authenticate then logs in; getMessageList selects
 * INBOX and lists its messages in batches; getMessage downloads one message body; deleteMessage
 * flags a message; endSession expunges, logs out and closes. Every command goes through
 * buildCommandLine, which bumps the shared tag counter, and every reply is read through one byte
 * buffer (mBuffer, mPos, mLast) shared by line reads and literal copies. Calls must follow that
 * order, because authenticate needs the server and port that connect stores, and list, fetch and
 * delete need an open, authenticated connection.
 */
package st.ata.mc.exim.imap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import st.ata.io.IOUtil;
import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ProtocolTracer;
import st.ata.mc.exim.SecurableConnection;
import st.ata.mc.exim.StorageProtocol;
import st.ata.util.AList;
import st.ata.util.KT;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * Holds the state of one connection, so an instance serves a single session at a time; the I/O
 * fields are set by connect and cleared by cleanUp.
 */
public class ImapStorageProtocol
  implements StorageProtocol, ImapConstants 
{

    private static final Logger   LOGGER = Logger.getLogger(ImapStorageProtocol.class.getName());
	/**
	 * Set only in the static block: it is the class logger when the system property "imap.trace"
	 * is true, and null otherwise.
	 */
	private static Logger   TRACE_LOGGER = null;

    private final OpNotifier      mNotifier;
    private final ISFactoryOutputStream mISF;
    private boolean               mAuthRequired;
    private String                mUserId;
    private String                mPassword;
    private String                mMailbox;
        /**
         * Message count that selectFolder reads from the SELECT reply; gatherMessageEntries uses
         * it as the upper bound of its FETCH ranges.
         */
        private int                   mNoMsgs;
    /**
     * Most recent failed response, kept so that its failure reason can be read after the operation
     * that received it has thrown.
     */
    private Response              mErrorResponse;
    /**
     * mBytesSaved counts the bytes written by saveData for the current message; mByteCount and
     * mMsgCount sum bytes and messages over every successful getMessage.
     */
    private int                   mBytesSaved;
    private int                   mByteCount;
    private int                   mMsgCount;
    /**
     * Tag counter; buildCommandLine pre-increments it and sends it in hex, so the value right
     * after a send is the tag that getResponse and the response parsers look for.
     */
    private int                   mCmdTag = 0x6e010; /* starting tag */
    private static final int      BUFSZ = 1024;
    private static final int      RESP_BUFSZ = 128;
    private String                mServer;
    private int                   mPort;
    private Socket                mSocket;
    private InputStream           mIn;
    private OutputStream          mOut;
    /**
     * Line buffer for getResponseLine; it starts at RESP_BUFSZ bytes and doubles whenever a line
     * is longer, so it never shrinks during a session.
     */
    private byte[]                mRespBuf;
    /**
     * Read buffer shared by read, fillBuffer and the literal copy in getMessage; the unread bytes
     * always lie in mBuffer[mPos, mLast).
     */
    private byte[]                mBuffer = new byte[BUFSZ];
        private boolean               mEOS;
    /**
     * mPos == mLast means the buffer is empty and the next read must refill it.
     */
    private int                   mPos = 0;
    private int                   mLast = 0;
    //ProtocolTracing
    private static boolean protocolTrace;
    private static ProtocolTracer protocolTracer;

	private final static String PROTOCOL_NAME = "imap";
	private final static String SESSION_NAME = PROTOCOL_NAME + "_session";

    static {
       //Trace
		if (System.getProperty("ProtocolTrace") == null)
           protocolTrace = true;
        else
           protocolTrace = Boolean.getBoolean("ProtocolTrace");

	    // protocolTrace is true when the ProtocolTrace property is absent and otherwise follows
	    // its boolean value, so tracing is on by default and can only be turned off explicitly;
	    // the tracer exists only while tracing is on.
	    if (protocolTrace)
	       protocolTracer = new ProtocolTracer(SESSION_NAME,PROTOCOL_NAME);

	   // Boolean.getBoolean is true only when the property is set to "true", ignoring case.
	   boolean lTraceOn = Boolean.getBoolean(PROTOCOL_NAME + ".trace");
	   if (lTraceOn) {
		   TRACE_LOGGER = LOGGER;
	   } else {
			TRACE_LOGGER = null;
	   }
        
   }

    /**
     * Sockets and streams are not opened here; connect must be called before any other protocol
     * method.
     */
    public ImapStorageProtocol(OpNotifier notifier) {
		mRespBuf = new byte[RESP_BUFSZ];
		mNotifier = notifier;
		mISF = new ISFactoryOutputStream();
    }

    // StorageProtocol implementation
    public Object authenticate(String username, String password, String mailbox)
	throws KT.KillPendingException, FatalProtocolException {
		// Returns null on success; on a failed LOGIN it returns the notifier's note instead of
		// throwing, and an I/O error becomes a FatalProtocolException.
		try {
           mUserId   = username;
           mPassword = password;

            // With no mailbox given, the mailbox URL is built from the server and user name, and
            // the port is left out only when it is the default 143; a given mailbox is prefixed
            // with the scheme as is.
            if (mailbox == null)
				mMailbox = (mPort == 143) 
				? "imap://" + mServer + "/" + username
				: "imap://" + mServer + ":" + mPort + "/"+ username;
			else 
				mMailbox = "imap://" + mailbox;

            // A PREAUTH greeting clears mAuthRequired in getServerSalute, so the mailbox is
            // recorded but no credentials are sent.
            if (!mAuthRequired)
				return null;

            KT.checkKillPending();
			
            // Determine the authentication mechanism and authenticate
            // accordingly.
            String type = getAuthenticationType();
            // Only the LOGIN and PLAIN mechanisms are tried; if the capability lookup gives any
            // other mechanism, nothing, or a failed SASL exchange, control falls through to the
            // plain LOGIN command below.
            if (type != null && (type.compareToIgnoreCase("Login") == 0 ||
								 type.compareToIgnoreCase("plain") == 0)) {
				if (authenticate(type)) {
					KT.checkKillPending();
			   
					return null;
				}
            } 

            // Still reached after a failed SASL attempt, so LOGIN acts as the fallback for every
            // mechanism.
            return login();

		} catch (IOException e) {
			// The note returned by the notifier is wrapped so that callers get the already
			// reported problem, not the raw IOException.
			Object note =
				mNotifier.notifyMajorProblem(
					0,
					"imap/authentication",
					"Authentication failure",
					e);
			throw new FatalProtocolException(note);
		}

    }

    /**
     * Sends CAPABILITY and returns the mechanism chosen by CapabilityResponse; a failed command
     * yields the empty string, which matches neither LOGIN nor PLAIN in authenticate.
     */
    private String getAuthenticationType()
	throws KT.KillPendingException, FatalProtocolException {

		Vector r = null;
	
		try {
			sendCommand(ImapConstants.CAPABILITY, new String[0], false);

			r = getResponse();
		} catch (IOException ex) {
			Object note = mNotifier.notifyMajorProblem(
													   0, 
													   "imap/authentication", 
													   "Connection failure", ex);
			throw new FatalProtocolException(note);
		}

		// The tag must be read after the send, because sendCommand has already advanced mCmdTag to
		// the tag this reply carries.
		CapabilityResponse resp = new CapabilityResponse(Integer.toHexString(mCmdTag), r);
			
        String type = "";
		if (resp.isSuccessfull()) { 
			type = resp.getAuthenticationType();
		} else {
			String s = resp.getReasonForFailure();
			LOGGER.warning("CAPABILITY command failed : " + s);
		}

		KT.checkKillPending();
			
		return type;
	}

    /**
     * Dispatches on the mechanism name, ignoring case; false means the caller should fall back to
     * LOGIN.
     */
    private boolean authenticate(String type)
	throws KT.KillPendingException, FatalProtocolException, IOException {
 		if (type.compareToIgnoreCase("login") == 0)
			return authenticateUsingLogin();
		else if (type.compareToIgnoreCase("plain") == 0)
			return authenticateUsingPlain();
		else return false;
    }

    /**
     * Runs the SASL LOGIN exchange: after each "+" continuation the client sends first the base64
     * user name and then the base64 password, each on its own line, and success needs the final
     * tagged OK.
     */
    private boolean authenticateUsingLogin()
	throws KT.KillPendingException, FatalProtocolException, IOException {
		
		String[] arg = new String[1];
		arg[0] = "LOGIN";

		Vector v = null;
		sendCommand(ImapConstants.AUTHENTICATE, arg, false);
		v = getResponse();
		
		AuthenticationResponse ar = 
			new AuthenticationResponse(Integer.toHexString(mCmdTag), v);
		
		// getResponse stops at a "+" line, so a continuation request is seen here without waiting
		// for a tagged reply.
		if (ar.isCommandContinuation()) {

			byte[] userName = IOUtil.base64Encode(mUserId.getBytes());
			sendCommandContinuation(new Text(userName));
			ar.addResponse(getResponse());
			if (ar.isCommandContinuation()) {

				byte[] password = IOUtil.base64Encode(mPassword.getBytes());
				// The masked variant keeps the encoded password out of the log and trace output,
				// which get only asterisks of the same length.
				sendCommandContinuationMasq(new Text(password));
				ar.addResponse(getResponse());
				if (ar.isSuccessfull()) 
					return true;

			}
		}

		// Also reached when the server skips a continuation step, so the failure reason comes from
		// whatever responses were gathered.
		LOGGER.info("login authentication failed");
			
		KT.checkKillPending();

		String s = ar.getReasonForFailure();
		LOGGER.info(s != null ? s : "Failure reason unknown");

		return false; 
   	}

    /**
     * Runs SASL PLAIN in one step: the server's continuation is answered with a single base64 line
     * holding the authorization id, user name and password.
     */
    private boolean authenticateUsingPlain()
	throws KT.KillPendingException, FatalProtocolException, IOException {

		String[] arg = new String[1];
		arg[0] = "PLAIN";

		Vector v = null;
		sendCommand(ImapConstants.AUTHENTICATE, arg, false);
		v = getResponse();
		
		AuthenticationResponse ar = 
			new AuthenticationResponse(Integer.toHexString(mCmdTag), v);
		
		if (ar.isCommandContinuation()) {
			
			// Layout is NUL, user, NUL, password; for user "ab" and password "cd" the array is
			// 0,'a','b',0,'c','d', six bytes, which is the lengths plus the two separators.
			byte[] auth = new byte[mUserId.length() + mPassword.length() + 2];

			System.arraycopy(mUserId.getBytes(), 0, auth, 1, mUserId.length());
			auth[0] = 0;
			auth[mUserId.length() + 1] = 0;
			System.arraycopy(mPassword.getBytes(), 0, auth, (mUserId.length() + 2), mPassword.length());

			byte[] encodedAuth = IOUtil.base64Encode(auth);

			sendCommandContinuationMasq(new Text(encodedAuth));
			ar.addResponse(getResponse());

			if (ar.isSuccessfull()) 
				return true;

		}

		LOGGER.info("plain authentication failed");
			
		KT.checkKillPending();

		String s = ar.getReasonForFailure();
		LOGGER.info(s != null ? s : "Failure reason unknown");

		return false; 
   	}

    /**
     * Sends LOGIN with both credentials quoted; null means success, and otherwise the notifier's
     * note is returned to the caller, not thrown.
     */
    private Object login()
	throws KT.KillPendingException, FatalProtocolException, IOException {
		String[] args = new String[2];
		// Quoting lets names that hold spaces or quotes pass as single IMAP strings.
		args[0] = quoteString(mUserId);
		args[1] = quoteString(mPassword);

		Vector r = null;

		// The masked send replaces the password, the last argument, with asterisks in the logs.
		sendCommandMasq(ImapConstants.LOGIN, args, false);

		r = getResponse();
			
		LoginResponse lr = 
			new LoginResponse(Integer.toHexString(mCmdTag), r);

		if (lr.isSuccessfull()) {
			KT.checkKillPending();
			return null;
		}

		LOGGER.info("Login failed"); 
									 
		KT.checkKillPending();
			
		String s = lr.getReasonForFailure();
		int tc = 0;
		// A rejected LOGIN is reported as a major problem with the server's reason, and the note
		// becomes authenticate's return value.
		Object note = mNotifier.notifyMajorProblem(
												   tc, "imap/authentication", s);

		return note;
   	}

    /**
     * Selects each folder in turn (only INBOX, from gatherFolderList) and appends that folder's
     * entries, so the seqNo values in the result are only valid for the folder selected last.
     */
    public MessageListElement[] getMessageList()
	throws KT.KillPendingException, FatalProtocolException{

        Vector msgList = new Vector();
		Vector v = gatherFolderList();                 
			
        Iterator it = v.iterator();
        while(it.hasNext()) {

			selectFolder((String)it.next());
			copyTo(msgList, gatherMessageEntries());
		}

        return (MessageListElement[])
								msgList.toArray(new MessageListElement[msgList.size()]);
    }

    /**
     * Appends every element of the array to the vector, in order.
     */
    private void copyTo(Vector v, Object[] obj){
		int length = obj.length;
		for(int i = 0; i < length; i++){
			v.add(obj[i]);
		}
    }

    /**
     * Fetches the full body of one message by sequence number into mISF and returns it as an
     * rfc822 Item; a server refusal or a truncated literal gives a MinorProtocolException, and an
     * I/O error a FatalProtocolException.
     */
    public Item getMessage(MessageListElement me)
	throws KT.KillPendingException, FatalProtocolException, MinorProtocolException{
		
		try {
			String[] args = new String[1];
			args[0] = ImapConstants.BODYPEEK.toString();
			
			// The last argument true wraps the fetch item in parentheses, as FETCH requires.
			sendCommand(ImapConstants.FETCH, new Text(new Integer(me.seqNo).toString()), args, true);

			Item result = null;
			// Only the first line is read as a line; it ends with the literal size, and the
			// message bytes that follow must be copied raw, not split into lines.
			Text t = getResponseLine();
			Vector v = new Vector();
			v.addElement(t);

			// The response is parsed against the BODY item rather than the BODYPEEK item the
			// request used.
			args[0] = ImapConstants.BODY.toString();
			FetchInteractionResponse fir = new FetchInteractionResponse(Integer.toHexString(mCmdTag), args, v);
			
			// Not waiting for an octet literal means the server answered without a body, so the
			// code drops to the failure path below.
			if (fir.isWaitingForOctet()) {
				int octetCount = fir.getOctetCount();
				LOGGER.finer("COUNT"+ octetCount);

				// Counter reset per message, so mBytesSaved reports only this body.
				mBytesSaved = 0;
				KT ktThread = KT.currentKTThread();

				// Copy the message literal from the read buffer into the output stream.
				int octetReceived = 0;
				// Part of the literal may already sit in mBuffer because getResponseLine read
				// ahead, so the copy starts from mPos and never reads the socket directly.
				while(octetReceived < octetCount) {
                    KT.checkKillPending(ktThread);
                    int start = mPos;
                    int availableInBuffer = mLast - mPos ;
                    LOGGER.finer("AVAILABLE IN BUFFER"+ availableInBuffer);
                    // Example: 3000 octets with 200 bytes buffered takes the else branch, saving
                    // 200 and refilling; once the buffered bytes cover the remainder, only that
                    // remainder is saved and mPos moves past it so the closing line stays unread.
                    if(availableInBuffer >= (octetCount - octetReceived)) {
						//this is the last read of data from the stream
						// and the control should come out of this loop.
						saveData(mISF, start, octetCount - octetReceived);
						LOGGER.finer("SAVED DATA "+ mBytesSaved);
						mPos += octetCount - octetReceived;
						octetReceived = octetCount;

						mByteCount += octetCount;
						mMsgCount++;
                    } else {
						LOGGER.finer("SAVE DATA" + (mLast - start));
						saveData(mISF, start, (mLast - start));
						// Resetting mPos before fillBuffer makes the refill write at the start of
						// mBuffer, since fillBuffer stores data at mPos.
						mPos = 0;
			
						octetReceived += (mLast - start);
						fillBuffer();
						// A refill that adds nothing means the stream ended mid-literal, and the
						// message cannot be completed.
						if (mPos >= mLast) {
							int tc = 0;
							Object note = mNotifier.notifyMinorProblem(
																	   tc, "imap/list/message",
																	   "Unexpected end of stream");
							throw new
								MinorProtocolException(note);
						}
					}
				}

	
				// The line after the literal finishes the FETCH item, and the tagged status is
				// collected by the loop that follows.
				Text text = getResponseLine();
				fir.receiveOctetsDone(fir.msgDataItemWaitingFor(), text);

				// Lines are read until the parser has seen the tagged completion, so the
				// connection is left at a command boundary for the next request.
				while (!fir.isComplete()) {
                    KT.checkKillPending(ktThread);
					Text tt = getResponseLine();
					LOGGER.finer("REMAINING DATA " + tt);
					fir.addResponseLine(tt);
				}

				if (fir.isSuccessfull()) {
					KT.checkKillPending(ktThread);
					// done hands back the bytes written so far as a stream with its size, which
					// becomes the Item content.
					ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
					result = new Item("message/rfc822", data.in, data.size, null, new String[0], new String[0]);

					return result;
				}
			} 

			// Reached on both a refused fetch and an unsuccessful completion; the reason comes
			// from the parser.
			mErrorResponse = fir;
			throw new MinorProtocolException(mErrorResponse.getReasonForFailure());

		} catch (IOException ex) {

			int tc = 0;
			Object note = mNotifier.notifyMajorProblem(
				 tc, "imap/list/message", "Internal Problem");
			throw new FatalProtocolException(note);
		}
	}

    /**
     * Writes a slice of mBuffer to the sink and adds its length to mBytesSaved; mPos is left
     * alone, and the caller advances it.
     */
    private void saveData(OutputStream out, int start, int length)
	throws IOException
    {
		out.write(mBuffer, start, length);
		mBytesSaved += length;
    }

    /**
     * Targets one message with the range n:n; the message is only flagged here and is removed by
     * the expunge in endSession.
     */
    public void deleteMessage(MessageListElement me)
	throws KT.KillPendingException, FatalProtocolException{
		String msgString = new Integer(me.seqNo).toString();
		Text msgSeq = new Text(msgString + ":" + msgString);
		deleteMessages(msgSeq);
    }
   
    /**
     * Sends STORE with the silent flag-adding item and the DELETED flag in parentheses; a tagged
     * failure is reported and thrown as fatal.
     */
    private void deleteMessages(Text msgSeq)
	throws KT.KillPendingException, FatalProtocolException{

		String[] args = new String[2];
		args[0] = ImapConstants.PLUSFLAGSSILENT.toString();
		args[1] = new StringBuffer().append("(").
			append(ImapConstants.DELETED.toString()).
			append(")").toString();

		try {
			// parentheziseArgs is false because the flag list already carries its own parentheses
			// in args[1].
			sendCommand(ImapConstants.STORE, msgSeq, args, false);

			FetchResponse fr =
				new FetchResponse(Integer.toHexString(mCmdTag), args, getResponse());
			
			if (!fr.isSuccessfull()) {
				KT.checkKillPending();
				mErrorResponse = fr;

				int tc = 0;
				Object note =	mNotifier.notifyMajorProblem(tc, "imap/delete", mErrorResponse.getReasonForFailure());

				throw new FatalProtocolException(note);
			}
			KT.checkKillPending();

		} catch (IOException ex) {
			int tc = 0;
			Object note = mNotifier.notifyMajorProblem(tc, "imap/delete", "Error while deleting message", ex);
			throw new FatalProtocolException(note);
		}
	}

	/**
	 * Sends EXPUNGE to remove every message flagged as deleted; it throws FatalProtocolException
	 * without notifying, leaving the report to the caller.
	 */
	protected void expungeOperation() throws FatalProtocolException {
		try {
			sendCommand(ImapConstants.EXPUNGE, new String[0], false);

			ExpungeResponse er = 
				new ExpungeResponse(Integer.toHexString(mCmdTag), getResponse());

			if (!er.isSuccessfull()) {
				mErrorResponse = er;

				throw new FatalProtocolException(mErrorResponse.getReasonForFailure());
			}
		} catch(IOException ie) {
			throw new FatalProtocolException(ie);
		}
	}
    
    /**
     * A tagged LOGOUT failure is raised as an IOException, so endSession handles it on the same
     * path as a network error.
     */
    private void logOut()
		throws FatalProtocolException, IOException {
		
		sendCommand(ImapConstants.LOGOUT, new String[0], false);
		LogoutResponse lr = new LogoutResponse(Integer.toHexString(mCmdTag), getResponse());
		if (!lr.isSuccessfull()) {
			mErrorResponse = lr;
			LOGGER.info("Logout Failed");
			throw new IOException("Logout Failed");
		}
    }

    /**
     * reset true skips EXPUNGE, so messages flagged by deleteMessage are not purged by this
     * session; expunge and logout failures are only reported as minor problems.
     */
    public void endSession(boolean reset) {
		 try {
			 if (!reset)
				 expungeOperation();
		 } catch (FatalProtocolException fe) {
			int tc = 0;
			mNotifier.notifyMinorProblem(tc, "imap/expunge", fe.getMessage(), fe);
		 }

		 // Logout is tried even after a failed expunge, so the server can still close the session
		 // cleanly.
		 try {
			 logOut();
		 } catch (IOException ex) {

			int tc = 0;
			mNotifier.notifyMinorProblem(tc, "imap/logout", "Error while logging out.", ex);

		 } catch (FatalProtocolException fe) {
			int tc = 0;
			mNotifier.notifyMinorProblem(tc, "imap/logout", "Error while logging out.", fe);
		 }
		 
		LOGGER.finer("Successfully logged out");
		 // Reached after every caught failure above, so the socket and streams are closed in each
		 // of those cases.
		 cleanUp();
    }

    /**
     * The folder list is fixed to INBOX, so getMessageList never lists other folders.
     */
    private Vector gatherFolderList(){
		Vector v = new Vector();
        v.addElement("INBOX"); 
        return v;
    }

    /**
     * Sends SELECT and stores the EXISTS count in mNoMsgs; I/O errors and refusals are both
     * notified and thrown as fatal.
     */
    private void selectFolder(String s)
		throws KT.KillPendingException, FatalProtocolException {

        String[] f = new String[1];
        f[0] = s;

		SelectResponse sr = null;

		try {
			sendCommand(ImapConstants.SELECT, f, false);
			sr = new SelectResponse(Integer.toHexString(mCmdTag), getResponse());
		} catch (IOException ex) {

			int tc = 0;
			Object note = mNotifier.notifyMajorProblem(tc, "imap/list", "Error while selecting folder");

			throw new FatalProtocolException(note);
		}

        if(sr.isSuccessfull()) {
			LOGGER.finer("Selected : " + s);
            // Later FETCH ranges in gatherMessageEntries depend on this value, so a select must
            // come before them.
            mNoMsgs = sr.getExists();
			LOGGER.info("NO OF MESSAGES: " + mNoMsgs);
        } else {
            mErrorResponse = sr;
			LOGGER.info(s + "cannot be selected:");
			int tc = 0;
			Object note = mNotifier.notifyMajorProblem(
													   tc, "imap/list", "Select " + s + " Failed");
			throw new FatalProtocolException(note);
        }
    }
            
    /**
     * Lists size and UID for messages 1 to mNoMsgs in ranges of 51 messages; an empty folder sends
     * no FETCH and returns an empty array.
     */
    private MessageListElement[] gatherMessageEntries()
		throws KT.KillPendingException, FatalProtocolException{
            
         Vector ml = new Vector();
			
        if(mNoMsgs > 0){
			String[] args = new String[2];
			args[0] = ImapConstants.SIZE.toString();
			args[1] = ImapConstants.UID.toString();

			int msgseq = 1;

			try {
				// Each full batch covers msgseq to msgseq+50; for 120 messages that gives 1:51 and
				// 52:102, and the tail check then sends 103:120.
				for(; msgseq + 50 <= mNoMsgs; msgseq += 51){

					Text msgSet = new Text(msgseq + ":" + (msgseq + 50));
					sendCommand(ImapConstants.FETCH, msgSet, args, true);
					FetchResponse fr = new FetchResponse(Integer.toHexString(mCmdTag), args, getResponse());

					if (!fr.isSuccessfull()) {
						mErrorResponse = fr;

						int tc = 1;
						Object note = mNotifier.notifyMajorProblem(tc, "imap/list", mErrorResponse.getReasonForFailure());

						throw new FatalProtocolException(note);
					}
					// getDetails appends the parsed entries to ml, so entries keep server order
					// across batches.
					fr.getDetails(mNotifier, ml);
				}
				// Covers the last partial batch; when the count is an exact multiple of 51, msgseq
				// ends past mNoMsgs and no extra FETCH is sent.
				if (msgseq <= mNoMsgs) {

					Text msgSet = new Text(msgseq + ":" + mNoMsgs);
					sendCommand(ImapConstants.FETCH, msgSet, args, true);
					FetchResponse fr = new FetchResponse(Integer.toHexString(mCmdTag), args, getResponse());

					if (!fr.isSuccessfull()) {
						mErrorResponse = fr;

						int tc = 1;
						Object note = mNotifier.notifyMajorProblem(tc, "imap/list", mErrorResponse.getReasonForFailure());

						throw new FatalProtocolException(note);
					}
					fr.getDetails(mNotifier, ml);
				}
			} catch (IOException ex) {
				int tc = 0;
				Object note = mNotifier.notifyMajorProblem(tc, "imap/list", "Error while gathering the message entries in the folder", ex);
				throw new FatalProtocolException(note);
			}
        }

        return (MessageListElement[])ml.toArray(new MessageListElement[ml.size()]);
    }

        // Internal helpers

    //ProtocolTracing
	public final boolean getServerSalute() 
		throws FatalProtocolException, KT.KillPendingException  {

		// Reads the single untagged greeting line; false means the greeting was not accepted, and
		// connect turns that into a fatal error.
		try {
			Text t = getResponseLine();
			
			Vector v = new Vector();
			v.addElement(t);

			GreetingResponse gr = new GreetingResponse(v);

			if (gr.isSuccessfull()) {
				// A PREAUTH greeting means the session is already authenticated, so authenticate
				// will skip sending credentials.
				mAuthRequired = !(gr.isPreAuth());

				KT.checkKillPending();
				protocolTraceLog("Connected");

				return true;
			}

			KT.checkKillPending();
			protocolTraceLog("Invalid response:");

			return false;
		} catch(IOException ioe){
			int tc = 0;
			Object note = mNotifier.notifyMinorProblem(
				 tc, "imap/connection", "Invalid response:");
			throw new FatalProtocolException(note);
		}
     }

	
    /**
     * Reads bytes through read until LF and returns the line without its CRLF or bare LF; end of
     * stream before LF is fatal.
     */
    private Text getResponseLine()  
		throws FatalProtocolException, IOException {

		int i = 0;
		while (true) {
			// Grow the buffer when the line does not fit yet.
			if (i >= mRespBuf.length) {
				// Doubling keeps the bytes read so far: a 200-byte line grows the buffer from 128
				// to 256 when index 128 is reached.
				byte[] newBuf = new byte[mRespBuf.length*2];
				System.arraycopy(mRespBuf, 0, newBuf, 0, i);
				mRespBuf = newBuf;
			}
			int b = read();
			if (b == -1) {
				if (LOGGER.isLoggable(Level.FINER))
					LOGGER.finer("Server: " + X.printable(mRespBuf, 0, i));
				protocolTraceLog("Get response: \"" + X.printable(mRespBuf, 0, i)+"\"");
				int tc = 0;
				Object note = mNotifier.notifyMajorProblem(
									tc, "imap/response", "Unexpected end of stream");
				throw new FatalProtocolException(note);
			} else	mRespBuf[i] = (byte)b;

			if (mRespBuf[i] == '\n') {
				if (LOGGER.isLoggable(Level.FINER))
                    LOGGER.finer("Server: " + X.printable(mRespBuf, 0, i+1));
				protocolTraceLog("Get response: \"" + X.printable(mRespBuf, 0, i+1)+"\"");
				// Only a CR right before the LF is dropped, so a line ending in bare LF keeps all
				// of its content.
				if (i > 0 && mRespBuf[i-1] == '\r')
					i -= 1;
				Text t = new Text(mRespBuf, 0, i);
				return t;
			}
			i++;
		}
     }

    /**
     * Collects reply lines until the tagged line of the last sent command, a "+" continuation, or
     * an empty line, and returns them all, untagged data included.
     */
    private Vector getResponse()
		throws FatalProtocolException, IOException { 
			
        Vector v = new Vector();
		Text t;
        // Each line is copied into a new Text before it is stored, as in the other places that
        // keep a line.
        do {
			t = new Text(getResponseLine());
			v.addElement(t);
		} while (!t.isEmpty() && !t.toString().startsWith(Integer.toHexString(mCmdTag))  && !t.toString().startsWith("+")) ;

        return v;
    }

    private void sendCommandContinuationMasq(Text cmd) throws IOException {
		sendCommandContinuation(cmd, true);
    }

    private void sendCommandContinuation(Text cmd) throws IOException {
		sendCommandContinuation(cmd, false);
    }

    /**
     * Sends a continuation line ending in CRLF with no tag, so mCmdTag is not advanced and
     * getResponse keeps matching the tag of the command being continued.
     */
    private void sendCommandContinuation(Text cmd, boolean masq) throws IOException {

		StringBuffer buf = new StringBuffer();
		buf.append(cmd.toString());
		buf.append("\r\n");
		String c = buf.toString(); 
		byte[] tosend = c.getBytes();
		// When masked, the log gets one asterisk per character, CRLF included, instead of the
		// credential.
		LOGGER.finer("Client: " + (masq ? masqPassword(c.length()) : c));
		if(masq)
			protocolTraceLog("Send request: \"" + masqPassword(c.length())+"\"");
		else
			protocolTraceLog("Send request: \"" + X.printable(tosend)+"\"");
		write(tosend);
    }

    private void sendCommandMasq(Text cmd, String[] args, boolean parentheziseArgs) throws IOException {
		sendCommand(cmd, args, parentheziseArgs, true);
    }

    private void sendCommand(Text cmd, String[] args, boolean parentheziseArgs) throws IOException {
		sendCommand(cmd, args, parentheziseArgs, false);
    }

    /**
     * Builds the tagged line, logs it (masked or not), and writes it; the tag advances inside
     * buildCommandLine before anything is written.
     */
    private void sendCommand(Text cmd, String[] args, boolean parentheziseArgs, boolean masq) throws IOException {
		byte[] line = buildCommandLine(cmd, args, parentheziseArgs);

		if (masq) {
			String str = new String(line);

            // Masking replaces the last argument (the password of LOGIN) with
            // asterisks. The count includes the trailing CRLF, so a 6-char argument logs 8 stars.
            int pos = str.lastIndexOf(" ", str.length() - args[args.length - 1].length() - 2);

			// pos, found by searching backward from just before the last argument and its CRLF, is
			// the space that precedes that argument, and the stars cover everything after it.
			String pass = masqPassword(str.length() - (pos + 1));

			String toPrint = str.substring(0, pos + 1) + pass ;

			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("Client: " + X.printable(toPrint.getBytes()));
			}
			protocolTraceLog("Send request: \"" + X.printable(toPrint.getBytes())+"\"");

		} else {

			if (LOGGER.isLoggable(Level.FINER))
				LOGGER.finer("Client: " + X.printable(line));
			protocolTraceLog("Sent request: \"" + X.printable(line)+"\"");
		}

		write(line);
    }
    /**
     * Joins the command and the message set with a space and sends them as one command word, so
     * the tag still comes first on the line.
     */
    private void sendCommand(Text cmd, Text msgSet, String[] args, boolean parentheziseArgs) throws IOException {
		sendCommand(new Text(cmd + " " + msgSet), args, parentheziseArgs);
    }

	/**
	 * Wraps the value in double quotes and escapes quotes and backslashes with a backslash; a"b
	 * becomes "a\"b".
	 */
	private String quoteString(String s) {
		StringBuffer b = new StringBuffer(s.length() + 2);
		b.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				b.append('\\');
			b.append(c);
		}
		b.append('"');
		return b.toString();
	}

	/**
	 * Returns len asterisks; zero or a negative length gives the empty string.
	 */
	private String masqPassword(int len) {
		StringBuffer b = new StringBuffer(len);

		while (len-- > 0)
            b.append('*');

		return b.toString();
    }

    /**
     * Builds "<tag> CMD arg1 arg2\r\n" in the platform charset; with parentheses on, the arguments
     * are wrapped once, as in "<tag> FETCH 1:51 (a b)\r\n".
     */
    private byte[] buildCommandLine(Text cmd, String[] arg, boolean parentheziseArgs) {
        StringBuffer sb = new StringBuffer();
        // Pre-increment, so every command gets a new tag and mCmdTag then equals the tag just
        // used.
        sb.append(Integer.toHexString(++mCmdTag));
        sb.append(' ');
        sb.append(cmd.toString());
		boolean done = false;

        for (int i = 0; i < arg.length; i++) {
			sb.append(' ');
			if (parentheziseArgs && !done) {
				sb.append('(');
				done = true;
			}
			String s = arg[i];
			// An empty argument is sent as the empty quoted string, so the server still sees an
			// argument there.
			sb.append(s.length() != 0 ? s : "\"\"");
        }
		// With an empty argument list and parentheses on, only ")" is appended, since "(" is added
		// only before the first argument.
		if (parentheziseArgs) {
		    sb.append(')');
		}
        sb.append("\r\n");
        return sb.toString().getBytes();
    }

    /**
     * Protected so a subclass can supply its own socket; the SSL socket comes from
     * SecurableConnection, and the result is also stored in mSocket.
     */
    protected Socket createSocket(boolean useSSL) throws IOException {
          if (useSSL) {
               mSocket = SecurableConnection.createSocket();
          } else {
               mSocket = new Socket();
          }
          return mSocket;
     }


	/**
	 * Opens the connection, runs the SSL handshake when asked, then reads the greeting; each
	 * failure is reported to the notifier and thrown as FatalProtocolException.
	 */
	public void connect(String server, int port, boolean useSSL, int timeout)
		throws KT.KillPendingException, FatalProtocolException {
        mServer = server;

        // Port 0 selects the standard IMAP port 143, which the mailbox URL and the error messages
        // then leave out.
        mPort = (port == 0) ? 143: port;

		try {

               mSocket = createSocket(useSSL);
               // Set before connect, so the timeout applies to every later read; this is what
               // makes a silent server raise SocketTimeoutException.
               mSocket.setSoTimeout(timeout);

           protocolTraceLog("Connecting to " + mServer + ":" + mPort + (useSSL?"(With SSL)":"(Without SSL)"));

               InetSocketAddress sockAddr = new InetSocketAddress(mServer, mPort);
               mSocket.connect(sockAddr);
       
        } catch (BindException be) {
			// The more specific SocketException subclasses are caught first, as Java requires, so
			// each one gets its own message; the server string includes the port only when it is
			// not 143.
			LOGGER.warning("Bind Exception occured");
			String serverString;
			if (mPort != 143) {
				serverString = mServer + ':' + String.valueOf(mPort);
			} else
			  	serverString = mServer;

			int tc = 0;
			Object note = mNotifier.notifyMajorProblem(
				tc, "imap/connection",
				serverString + ": " + "Unable to connect", be);
		   protocolTraceLog(server + ": " + "Unable to connect");
			throw new FatalProtocolException(note);

		} catch (ConnectException ce) {
			LOGGER.warning("Connect Exception occured");
			String serverString; 
			if (mPort != 143) {
				serverString = mServer + ':' + String.valueOf(mPort);
			} else
			  	serverString = mServer;

			int tc = 0;
			Object note = mNotifier.notifyMajorProblem(
				tc, "imap/connection",
				serverString + ": " + "Unable to connect", ce);
		   protocolTraceLog(server + ": " + "Unable to connect");
			throw new FatalProtocolException(note);

		} catch (NoRouteToHostException nrte) {
			LOGGER.warning("No Route to Host Exception occured");
			String serverString;
			if (mPort != 143) {
				serverString = mServer + ':' + String.valueOf(mPort);
			} else
			  	serverString = mServer;

			int tc = 0;
			Object note = mNotifier.notifyMajorProblem(
				tc, "imap/connection",
				serverString + ": " + "Unable to reach server", nrte);
		   protocolTraceLog(server + ": " + "Unable to reach server");
			throw new FatalProtocolException(note);

        } catch (PortUnreachableException pe) {
            LOGGER.warning("Port Unreachable Exception occured");
            String serverString;
            if (mPort != 143) {
                serverString = mServer + ':' + String.valueOf(mPort);
            } else
                serverString = mServer;

            int tc = 0;
            Object note = mNotifier.notifyMajorProblem(
                tc, "imap/connection",
                serverString + ": " + "Unable to reach server", pe);
           protocolTraceLog(server + ": " + "Unable to reach server");
            throw new FatalProtocolException(note);

        }
		catch (UnknownHostException uoe) {
			LOGGER.warning("Unknown Host Exception occured");
			String serverString;
			if (mPort != 143) {
				serverString = mServer + ':' + String.valueOf(mPort);
			} else
			  	serverString = mServer;

			int tc = 0;
			Object note = mNotifier.notifyMajorProblem(
				tc, "imap/connection",
				serverString + ": " + "Cannot resolve server", uoe);
		   protocolTraceLog(server + ": " + "Cannot resolve server");
			throw new FatalProtocolException(note);
		} catch (SocketException ioe) {
			// Any other socket-level failure lands here with a generic message.
			LOGGER.warning("Socket Exception occured");
			int tc = 0;
			Object note = mNotifier.notifyMajorProblem(
				tc, "imap/connection",
				"Network error", ioe);
		   protocolTraceLog("Network error");
			throw new FatalProtocolException(note);

		} catch (SSLException e) {
			String lServer;
			if (mPort != 143) {
				lServer = server + ':' + String.valueOf(mPort);
			} else
			  	lServer = server;

			int tc = 0;
			Object note = mNotifier.notifyMajorProblem(
				tc, "imap/connection",
				lServer + ": " + "General SSL error", e);

			LOGGER.warning(lServer + ": " + "General SSL error." );
			LOGGER.warning( st.ata.util.X.getFullDescription(e));
		  protocolTraceLog(server + ": " + "General SSL error.");
			throw new FatalProtocolException(note);
		} catch (SocketTimeoutException ste) {
			LOGGER.warning("Socket timeout occured");
			int tc = 0;
			Object note = mNotifier.notifyMajorProblem(
				tc, "imap/connection",
				"Network timeout error", ste);

			protocolTraceLog("Network timeout error");
			throw new FatalProtocolException(note);
		} catch (ProtocolException pe) {
           LOGGER.log(Level.SEVERE,"Protocol Exception occured", pe);
            int tc = 0;
            Object note = mNotifier.notifyMajorProblem(
                tc, "imap/connection",
                "Network error", pe);

           protocolTraceLog("Protocol Exception occured");
            throw new FatalProtocolException(note);

         }catch (IOException ex) {

			LOGGER.warning("IOException at connect");
			int tc = 0;
			Object note = mNotifier.notifyMajorProblem(
				tc, "imap/connection",
				"Failed to connect", 
				ex);

			throw new FatalProtocolException(note);
		} catch (Throwable tt) { 
			// Catches every remaining failure, unchecked ones included, so connect only ever
			// throws the two declared exception types.
			LOGGER.warning(X.getFullDescription(tt));
			int tc = 0;
			Object note = mNotifier.notifyMajorProblem(tc, "imap/connection", tt.getMessage(), tt);
		
			throw new FatalProtocolException(note);
		}

		// The handshake is started explicitly so its failures are reported here, apart from later
		// read errors.
		if (useSSL) {
			try {
				((SSLSocket)mSocket).startHandshake();
			} catch (SSLHandshakeException e) {
				int tc = 0;
				Object note = null;

				// A handshake failure caused by a CertificateException is reported as an untrusted
				// certificate, and any other cause as a failed handshake.
				if (e.getCause() instanceof CertificateException) {
					note = mNotifier.notifyMajorProblem(
						tc, "imap/connection",
						mServer + ": " + "Untrusted certificate", e);

				LOGGER.warning(mServer + ": " + "Untrusted certificate." );
					protocolTraceLog(mServer + ": " + "Untrusted certificate." );

				} else {
					note = mNotifier.notifyMajorProblem(
						tc, "imap/connection",
						mServer + ": " + "SSL handshake failed", e);

				LOGGER.warning(mServer + ": " + "SSL handshake failed." );
					protocolTraceLog(mServer + ": " + "SSL handshake failed." );

				}
				LOGGER.warning( st.ata.util.X.getFullDescription(e));
				throw new FatalProtocolException(note);
			} catch (SSLKeyException e) {
				int tc = 0;
				Object note = mNotifier.notifyMajorProblem(
					tc, "imap/connection",
					mServer + ": " + "Bad SSL key", e);

				LOGGER.warning(mServer + ": " + "Bad SSL key." );
				protocolTraceLog(mServer + ": " + "Bad SSL key." );
				LOGGER.warning( st.ata.util.X.getFullDescription(e));
				throw new FatalProtocolException(note);
			} catch (SSLPeerUnverifiedException e) {
				int tc = 0;
				Object note = mNotifier.notifyMajorProblem(
					tc, "imap/connection",
					mServer + ": " + "Peer not verifiable", e);

				LOGGER.warning(mServer + ": " + "Peer not verifiable." );
				protocolTraceLog(mServer + ": " + "Peer not verifiable." );
				LOGGER.warning( st.ata.util.X.getFullDescription(e));
				throw new FatalProtocolException(note);
			} catch (SSLProtocolException e) {
				int tc = 0;
				Object note = mNotifier.notifyMajorProblem(
					tc, "imap/connection",
					mServer + ": " + "SSL protocol failure", e);

				LOGGER.warning(mServer + ": " + "SSL protocol failure." );
				protocolTraceLog(mServer + ": " + "SSL protocol failure." );
				LOGGER.warning(st.ata.util.X.getFullDescription(e));
				throw new FatalProtocolException(note);
			} catch (SSLException e) {
				// A general SSL failure is also checked for a certificate cause before being
				// reported.
				int tc = 0;
				Object note = null;
				if (e.getCause() instanceof CertificateException) {
					note = mNotifier.notifyMajorProblem(
						tc, "imap/connection",
						mServer + ": " + "Untrusted certificate", e);

					LOGGER.warning(mServer + ": " + "Untrusted certificate." );
					protocolTraceLog(mServer + ": " + "Untrusted certificate." );

				} else {
					note = mNotifier.notifyMajorProblem(
						tc, "imap/connection",
						mServer + ": " + "General SSL error", e);

					LOGGER.warning(mServer + ": " + "General SSL error." );
					protocolTraceLog(mServer + ": " + "General SSL error." );
				}
				LOGGER.warning( st.ata.util.X.getFullDescription(e));
				throw new FatalProtocolException(note);
			} catch (IOException e) {
				int tc = 0;
				Object note = mNotifier.notifyMajorProblem(
					tc, "imap/connection",
					"Failed to connect", e);

				throw new FatalProtocolException(note);
			}
		}

		try {
            // Streams are taken only after the handshake, so on SSL both carry encrypted traffic.
            mOut = mSocket.getOutputStream();
            mIn  = mSocket.getInputStream();
	
			// The greeting must be read before any command, and it also decides whether
			// authenticate needs to send credentials.
			if (!getServerSalute()) {
				int tc = 0;
				Object note = mNotifier.notifyMajorProblem(
					tc, "imap/connection",
					"Invalid response: " + mRespBuf);

				throw new FatalProtocolException(note);
			}
		}catch (IOException e) {  
			int tc = 0;
			Object note = mNotifier.notifyMajorProblem(
				tc, "imap/connection",
				"Failed to connect.", e);

			throw new FatalProtocolException(note);

		}
    }
 
    /**
     * Writes straight to the socket stream with no buffering of its own.
     */
    public final void write(byte[] b) throws IOException {
		mOut.write(b);
    }
        
    /**
     * Returns the next buffered byte and refills only when the buffer is empty; -1 means the
     * refill got nothing, which means end of stream.
     */
    public final int read() throws IOException {
		if (mPos < mLast)
			return mBuffer[mPos++];
        
		// The refill always restarts at index 0, because every buffered byte has been consumed.
		mPos = 0;
		fillBuffer();
		return (mPos < mLast) ? mBuffer[mPos++] : -1;
    }
        
    /**
     * Fills mBuffer from index mPos and sets mLast to the end of the new data; mLast == mPos after
     * the call means nothing was read.
     */
    public final void fillBuffer() throws IOException {
		int n;
		int avl = mIn.available();
		// With nothing available, a one-byte blocking read waits for data, subject to the socket
		// timeout, instead of returning an empty buffer.
		if (avl == 0) {
			if ((n=mIn.read()) < 0) {
				mLast = mPos; 
			} else {
				mBuffer[mPos] = (byte)n;
				mLast = mPos+1;
			}
			return;
		}

		// The read is capped at the room left after mPos, so it never overruns mBuffer.
		if (avl > (mBuffer.length - mPos))
			avl = mBuffer.length - mPos;

		n = mIn.read(mBuffer, mPos, avl);
		if (n <= 0) {
			mLast = mPos;
		} else {
			mLast = mPos + n;
		}
    }
        
    /**
     * Closes the input, output and socket, ignoring close errors.
     */
    public final void cleanUp() {
		if (null != mIn) {
			try {
				mIn.close();
			} catch (IOException ioe) {}
		}
		if (null != mOut){
			try {
				mOut.close();
			} catch (IOException ioe) {}
		}
		if (null != mSocket){
			try {
				mSocket.close();
			} catch (IOException ioe) {}
		}
		// Nulling the fields makes a second cleanUp call do nothing.
		mSocket = null;
		mIn = null;
		mOut = null;
    }

    /**
     * Null until authenticate has run.
     */
    public String getMailBox() {
		return mMailbox;
    }

    /**
     * The IMAP protocol takes no extra parameters, so the arguments are ignored.
     */
    public void initializeExtraParams(AList args) {}
    
    //ProtocolTracing
    	private void protocolTraceLog(String message) {
   	// Check if Protocol tracing has to be done and tracer is initialized
  	if (protocolTrace && protocolTracer != null)
		protocolTracer.logProtocolTracing(message);
	}

}
