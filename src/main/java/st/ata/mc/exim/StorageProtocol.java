package st.ata.mc.exim;

import st.ata.util.AList;
import st.ata.util.KT;

/**
 * A mail or feed server that Download reads: connect, authenticate, list the messages, fetch and
 * delete them, end the session. One instance serves one session on one thread.
 */
public interface StorageProtocol
{
	/** One message on the server: its number in this session, its uid and its size. */
	public class MessageListElement implements Comparable {
		public int seqNo;
		public String uid;
		public int size;
		/** The local docid of a message already stored. */
		public long docid;
		/** Flags the caller sets while it works on the list. */
		public int extensionFlag;

		public MessageListElement(int seqNo, String uid, int size) {
			this.seqNo = seqNo;
			this.uid = uid;
			this.size = size;
		}

		/** Orders by seqNo. */
		public int compareTo(Object other) {
			// Integer.compare cannot overflow the way a subtraction can. Sorting a list puts it in
			// server order. Equal seqNo compares as 0 even for distinct elements.
			return Integer.compare(seqNo, ((MessageListElement) other).seqNo);
		}
	}

	/** The session cannot go on; the notification is the coordinator's note of the problem. */
	public class FatalProtocolException extends Exception {
		public final Object notification;
		/**
		 * The message is the note's string form, which is "null" when the note is null.
		 */
		public FatalProtocolException(Object note) { super(String.valueOf(note)); notification = note; }
	}

	/** One message cannot be read; the session goes on. */
	public class MinorProtocolException extends Exception {
		public final Object notification;
		/**
		 * As for FatalProtocolException, a null note gives the message "null".
		 */
		public MinorProtocolException(Object note) { super(String.valueOf(note)); notification = note; }
	}

	/** Port 0 means the protocol's default port. */
	public void connect(String server, int port, boolean useSSL, int timeout)
		throws KT.KillPendingException, FatalProtocolException;

	/** @return null when logged in, else the note of the rejected login. */
	public Object authenticate(String username, String password, String mailbox)
		throws KT.KillPendingException, FatalProtocolException;

	public MessageListElement[] getMessageList()
		throws KT.KillPendingException, FatalProtocolException;

	public Item getMessage(MessageListElement me)
		throws KT.KillPendingException, FatalProtocolException, MinorProtocolException;

	public void deleteMessage(MessageListElement me)
		throws KT.KillPendingException, FatalProtocolException;

	/** Ends the session; with reset, deletions made in it are undone first. */
	public void endSession(boolean reset);

	/** The name of the mailbox read, known after authenticate. */
	public String getMailBox();

	/** Protocol-specific parameters, such as the source name of a feed. */
	public void initializeExtraParams(AList params);
}
