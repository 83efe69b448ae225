/*
 * Parses the untagged FETCH lines of a message listing and turns each one into a
 * StorageProtocol.MessageListElement. The constructor scans every raw line through
 * Response.scanStatusResponse, which calls analyzeFurther here for lines such as "* 5 FETCH
 * (...)". That method stores the message number and, through extractMsgDataItems, each requested
 * item as a string keyed by its name. setType sets success from the last line, and getDetails
 * converts the stored entries, reporting bad ones through the notifier.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.StorageProtocol;
import st.ata.util.AList;
import st.ata.util.KT;
import st.ata.util.Text;

/**
 * A base class for all data transfer related responses
 */
public class FetchResponse extends Response implements ImapConstants {

	private static final Logger LOGGER = Logger.getLogger(Response.class.getName());
	protected String[] mCmdArgs;
	protected Vector mResponseList;
	protected Vector mResponse;
	private String mCmdTag;

	public FetchResponse(String cmdTag, String[] args, Vector v) {
		// Tag and arguments are assigned first because the scan below calls getCmdTag and
		// analyzeFurther, which read them.
		mCmdTag = cmdTag;
		mCmdArgs = args;
		mResponse = v;

		mResponseList = new Vector();
		scanResponse();

		// SCAN TYPE

		setType(v);
	}

	private void scanResponse() {
		for (Enumeration e = mResponse.elements(); e.hasMoreElements();) {
			Text t = (Text) e.nextElement();
			mResponseList.addElement(scanStatusResponse(t));
		}
	}

	/** all data should be preloaded. don't go to network */
	public void getDetails(OpNotifier notifier, Vector pathList)
		throws KT.KillPendingException, StorageProtocol.FatalProtocolException {
		// seqNo, size and uid are reused across iterations; each entry builds a fresh
		// MessageListElement from them.
		int seqNo = 0;
		int size = 0;
		String uid = null;

		for (Enumeration e = mResponseList.elements(); e.hasMoreElements();) {
			AList l = (AList) e.nextElement();

			if (l.getType("IsFetchResponse") != 3) {
				continue;
			}

			// A missing number, size or UID, or a non-numeric size, aborts the listing with a
			// FatalProtocolException built from the notifier's major-problem report. Elements
			// appended before that point remain in pathList.
			if (l.getType("Message-Number") != 3) {
				throw new StorageProtocol.FatalProtocolException(
					notifier.notifyMajorProblem(
						1,
						"imap/list/details",
						"Internal error"));
			}

			seqNo = l.getInt("Message-Number");

			if (l.getType(SIZE.toString()) != 5) {
				throw new StorageProtocol.FatalProtocolException(
					notifier.notifyMajorProblem(
						1,
						"imap/list/details",
						"Internal error"));
			}

			try {
				// Sizes are parsed here because every fetched item is stored as a string.
				size = Integer.parseInt(l.getString(SIZE.toString()));
			} catch (NumberFormatException ex) {
				throw new StorageProtocol.FatalProtocolException(
					notifier.notifyMajorProblem(
						1,
						"imap/list/details",
						"Internal error",
						ex));
			}

			if (l.getType(UID.toString()) != 5) {
				throw new StorageProtocol.FatalProtocolException(
					notifier.notifyMajorProblem(
						1,
						"imap/list/details",
						"Internal error"));
			}
			uid = l.getString(UID.toString());

			StorageProtocol.MessageListElement me = new StorageProtocol.MessageListElement(seqNo, uid, size);

			LOGGER.finer("MESSAGE ENTRY : " + me.seqNo + ", UID=" + me.uid + ", SIZE=" + me.size);
			pathList.addElement(me);
		}
	}

	/**
	 * Example response:
	 * "* 16471 FETCH (UID 20378 RFC822.SIZE 1632 BODYSTRUCTURE (\"TEXT\"
	 * \"PLAIN\" NIL NIL NIL \"7bit\" 1010 26 NIL (\"inline\" NIL) NIL NIL))"
	 */

	protected void extractMsgDataItems(String resp, String[] cmdArgs, AList l) {
		String property = resp.substring(0);

		for (int i = 0; i < cmdArgs.length; i++) {
			String name = cmdArgs[i];
			int pos = property.indexOf(name);
			if (pos != -1) {
				// The token after the name is its value. For "UID 20378 RFC822.SIZE 1632",
				// RFC822.SIZE sits at 10, so reading starts at 22 and gives "1632".
				String t = getNextToken(property, pos + name.length() + 1);
				if (t != null) {
					if (t.startsWith("(")) {
						int startbracketpos = pos + name.length() + 1;
						// Bracketed values keep the opening '(' and end just before the first ')'
						// found after it.
						int endbracketpos = property.indexOf(')', startbracketpos);
						if (endbracketpos != -1) {
							l.putString(name,property.substring(startbracketpos, endbracketpos));
						}
					} else {
						// A literal size in braces stores nothing for the item.
						if (t.startsWith("{")) {
							//IGNORE OCTET CONTENTS
						} else {
							l.putString(name, t);
						}
					}
				}
			}
		}

		analyzeOctetContents(resp, l);
	}

	/**
	 * Function Note : When the server responds with the data,
	 * the first token will be number of the fetched message
	 * second token will be fetch others will be responses
	 */
	protected void analyzeFurther(String resp, AList l) {
		String token = getNextToken(resp, 0);
		int msgNo;

		try {
			msgNo = Integer.parseInt(token);
		} catch (NumberFormatException e) {
			LOGGER.info("Corrupted data : " +resp);
			return;
		}

		int scanPos = token.length() + 1;
		token = getNextToken(resp, scanPos);

		if (!token.equals("FETCH")) {
			LOGGER.info("Corrupted data : " +resp);
			return;
		}

		l.putInt("IsFetchResponse", 1);
		scanPos += token.length() + 1;

		l.putInt("Message-Number", msgNo);

		// The item list starts after the first '('; a trailing ')' closing the FETCH list is cut
		// off.
		int start = resp.indexOf('(');
		String fetchdetail;
		if (resp.charAt(resp.length() - 1) == ')') {
			fetchdetail = resp.substring(start + 1,resp.length() - 1);
		} else {
			fetchdetail = resp.substring(start + 1);
		}

		extractMsgDataItems(fetchdetail, mCmdArgs, l);
	}

	protected void analyzeOctetContents(String resp,AList l){

	}

	public String getCmdTag() {
		return mCmdTag;
	}

	public String getReasonForFailure() {
		return getReasonForFailure(mResponseList);
	}
}
