/*
 * Drives a client-side POP3 session over a plain or SSL socket. connect opens the socket, runs any
 * TLS handshake and reads the greeting. authenticate sends USER and PASS, getMessageList issues
 * LIST and then UIDL to build numbered entries with sizes and unique ids, getMessage fetches one
 * message with RETR and undoes dot-stuffing while streaming it into a reusable sink, deleteMessage
 * sends DELE, and endSession optionally sends RSET before QUIT and then closes everything. All
 * server input passes through one shared read buffer tracked by mPos and mLast, so status-line
 * parsing and the byte-level state machines consume the same stream strictly in order. Failures go
 * to the OpNotifier, and the note it returns is wrapped in the protocol exception that is thrown.
 */
package st.ata.mc.exim.pop3;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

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
 * Implements the StorageProtocol operations for POP3 and takes its command texts and the OK and
 * ERR status tokens from Pop3Constants; one instance holds one connection, and its methods share
 * the socket, buffers and response text, so calls must not overlap.
 */
public class Pop3StorageProtocol implements StorageProtocol, Pop3Constants {

    private static final Logger LOGGER = Logger.getLogger(Pop3StorageProtocol.class.getName());

    /**
     * Set to LOGGER only when the pop3.trace system property is true; null turns every traceLog
     * call into a no-op.
     */
    private static Logger TRACE_LOGGER;
    
    /**
     * Protocol tracing is on when the ProtocolTrace property is absent or set to true, and the
     * tracer is created only in that case.
     */
    private static boolean protocolTrace;
    private static ProtocolTracer protocolTracer;

    /**
     * Receives the retrieved message bytes; the same sink is used for every getMessage call on
     * this instance.
     */
    private final OpNotifier            mNotifier;
    private final ISFactoryOutputStream mISF;
    /**
     * Built by authenticate; stays null until authenticate has run.
     */
    private       String                mMailbox;
    /**
     * Running total of message body bytes written by saveData across all retrieved messages on
     * this instance.
     */
    private       int                   mByteCount;
    /**
     * Counts messages whose terminating dot line was reached in getMessage.
     */
    private       int                   mMsgCount;

    /**
     * Holds the text that follows the status token of the latest response; sendCommand empties it
     * before each command so error reports never show a stale reply.
     */
    private Text mResp = new Text();

    private static final int BUFSZ      = 1024;
    private static final int RESP_BUFSZ = 128;
    
    private String      mServer;
    private int         mPort;
    /**
     * Set by connect to 995 with SSL or 110 without; it only decides whether the port is shown in
     * connection error messages.
     */
    private int         DEFAULT_POP_PORT_NUMBER; 
    private Socket      mSocket;
    private InputStream mIn;
    private OutputStream  mOut;
    /**
     * Status-line buffer; getResponse doubles it when a line does not fit, so 128 bytes grows to
     * 256, then 512 and so on.
     */
    private byte        mRespBuf[] = new byte[RESP_BUFSZ];
    /**
     * Shared read buffer: the unread bytes are mBuffer[mPos] up to but not including
     * mBuffer[mLast], and mPos equal to mLast means it is empty.
     */
    private byte        mBuffer[]  = new byte[BUFSZ];
    private int         mPos       = 0;
    private int         mLast      = 0;

    static {
    	// An absent property enables tracing, while a present one goes through Boolean.getBoolean,
    	// which is true only for the text true in any case; any other value disables it.
    	if(System.getProperty("ProtocolTrace")==null){
    		protocolTrace = true;
    	}else{
    		protocolTrace = Boolean.getBoolean("ProtocolTrace");
    	}
    	if (protocolTrace) {
    		protocolTracer = new ProtocolTracer("pop3_session", "pop3");
    	}
    	
        boolean trace = Boolean.getBoolean("pop3.trace");
        if (trace) {
            TRACE_LOGGER = LOGGER;
        } else {
            TRACE_LOGGER = null;
        }
    }
    
    
    
    /**
     * Does no network work; connect must run first because the streams and the socket stay null
     * until then.
     */
    public Pop3StorageProtocol(OpNotifier notifier) {
        mISF = new ISFactoryOutputStream();
        mNotifier = notifier;
    }

    public Object authenticate(String username, String password, String mailbox)
                                           throws KT.KillPendingException, 
                                                  StorageProtocol.FatalProtocolException {
        mMailbox = mailbox == null ? (mPort == 110 ? ("pop://" + mServer + "/" + username)
                : "pop://" + mServer + ":" + mPort + "/" + username) : "pop://" + mailbox;
        LOGGER.info("Authenticating: " + username);
        try {
            // USER must be accepted before PASS is sent; a rejected USER throws a fatal exception,
            // while a rejected PASS returns the notifier's note instead.
            if (sendCommand(USER, username)) {
                if (sendCommand(PASS, password)) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.fine("Authenticated");
                    }
                    // A null return means success, so callers treat any non-null return as the
                    // authentication failure note.
                    KT.checkKillPending();
                    return null;
                } else {
                    KT.checkKillPending();
                    // The note carries the server's error text from mResp, which getResponse
                    // filled from the rejected PASS reply.
                    return mNotifier.notifyMajorProblem(0,
                            "pop3/authentication", mResp.toString());
                }    
            } else {
                KT.checkKillPending();
                Object note = mNotifier.notifyMajorProblem(0,
                    "pop3/authentication", "Can't connect to " + username);
                throw new StorageProtocol.FatalProtocolException(note);
            }
        } catch (IOException ioe) {
            Object note = mNotifier
                          .notifyMajorProblem(0,
                                "pop3/authentication", "Failed to authenticate.",
                                ioe);
            throw new StorageProtocol.FatalProtocolException(note);
        }
    }
    
    /**
     * Sends LIST and parses the multi-line reply byte by byte, then fills in unique ids through
     * getUidl; any failure here ends in a FatalProtocolException.
     */
    public StorageProtocol.MessageListElement[] getMessageList()
			                 throws KT.KillPendingException,
			                        StorageProtocol.FatalProtocolException {
        Map messageMap = new HashMap();
        try {
            if (sendCommand(LIST)) {
                // Tracing the reply 1 120 CRLF . CRLF: the digit 1 moves START to MSGNO, the space
                // to SPACE, and 120 is read in MSGSZ. The CR moves to CR, the LF records entry 1
                // of size 120 and returns to START, and then the dot, CR and LF lead through DOT
                // and DOTCR to END.
                int ST_START = 1;
                int ST_MSGNO = 2;
                int ST_SPACE = 3;
                int ST_MSGSZ = 4;
                int ST_CR    = 5;
                int ST_DOT   = 6;
                int ST_DOTCR = 7;
                int ST_END   = 8;

                int state   = ST_START;
                int msgNo   = 0;
                int msgSize = 0;
                int b = -1;

                // Fetched once so the per-byte kill check avoids looking up the current thread on
                // every byte.
                KT ktThread = KT.currentKTThread();

                // The +OK status line has already been consumed by getResponse, so this reads only
                // the listing lines and the terminating dot line.
                while (state != ST_END && (b = read()) != -1) {
                    KT.checkKillPending(ktThread);
                    traceLog("state = " + state + "; read = " + b, Level.FINE);

                    switch (b) {
                      case ' ': {
                           // Only the first space after the message number matters; spaces in any
                           // other state are ignored.
                           if (state == ST_MSGNO) {
                               state = ST_SPACE;
                           }
                           break;
                      }
                      case '\r': {
                           // A CR counts only after the size digits or after a lone dot; anywhere
                           // else it drops through to the line-feed and dot handling below.
                           if (state == ST_MSGSZ || state == ST_DOT) {
                               state = state == ST_MSGSZ ? ST_CR : ST_DOTCR;
                               break;
                           }
                           // any other CR is handled like a line feed
                      }
                      case '\n': {
                           if (state == ST_CR) {
                               state = ST_START;
    
                               // The uid starts as null and is filled in later by getUidl when the
                               // server supports UIDL.
                               MessageListElement me = new MessageListElement(msgNo, null, msgSize);
                               // Keyed by the number as a string so getUidl can find the entry; a
                               // repeated message number replaces the earlier entry.
                               messageMap.put(String.valueOf(msgNo), me);
    
                               msgSize = 0;
                               msgNo   = 0;
                               break;
                           }
                           if (state == ST_DOTCR) {
                               state = ST_END;
                               break;
                           }
                           // otherwise handled like a dot
                      }
                      case '.': {
                           if (state == ST_START) {
                               state = ST_DOT;
                           }
                           break;
                      }
                      default: {
                         // Characters other than digits, spaces, dots, CR and LF are skipped
                         // without changing state.
                         if ('0' <= b && b <= '9') {
                             if (state == ST_START || state == ST_SPACE) {
                                 // The first digit on a line starts the message number, and the
                                 // first digit after the space starts the size.
                                 state = state == ST_START ? ST_MSGNO : ST_MSGSZ;
                             }
                             if (state == ST_MSGNO) {
                                 msgNo = msgNo * 10 + (b - '0');
                             } else if (state == ST_MSGSZ) {
                                 msgSize = msgSize * 10 + (b - '0');
                             }
                         }
                      }
                    }
                }

                // Reaching here without END means the stream ended (b is -1) before the dot line,
                // which is reported as fatal.
                if (state != ST_END) {
                    Object note = mNotifier.notifyMajorProblem(0,
                            "pop3/list", "Unexpected char " + b);
                    throw new StorageProtocol.FatalProtocolException(note);
                } else {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.fine("Found: " + messageMap.size() + " messages");
                    }
                }
                
                try {
                    // Protocol problems inside getUidl are only minor notes, but an I/O failure
                    // while it runs is fatal for the whole listing.
                    getUidl(messageMap);
                } catch (IOException ioe) {
                    Object note = mNotifier
                                  .notifyMajorProblem(0,
                                      "pop3/list", "Failed to get uid list");
                    throw new StorageProtocol.FatalProtocolException(note);
                }

                ArrayList l = new ArrayList();
                // The elements come out in HashMap iteration order, not sorted by message number.
                Iterator iter = messageMap.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String)iter.next();
                    l.add(messageMap.get(key));
                }
                
                return (StorageProtocol.MessageListElement[])l
                        .toArray(new StorageProtocol.MessageListElement[l.size()]);
            } else {
                Object note = mNotifier
                              .notifyMajorProblem(0,
                                  "pop3/list", mResp.toString());
                throw new StorageProtocol.FatalProtocolException(note);
            }
        } catch (IOException ioe) {
            Object note = mNotifier
                          .notifyMajorProblem(0,
                              "pop3/list", "Failed to get message list.",
                              ioe);

            throw new StorageProtocol.FatalProtocolException(note);
        }
    }
            
    /**
     * Sends UIDL and attaches each returned id to the entry with the same message number in
     * messageMap; a server that rejects UIDL leaves every uid unchanged.
     */
    protected final void getUidl(Map messageMap)
			            throws IOException, KT.KillPendingException {
        long start = System.currentTimeMillis();
        
        // sendCommand consumes the status line, so the loop below sees only the id lines and the
        // terminating dot line.
        if (sendCommand(UIDL)) {
            int ST_START = 1;
            int ST_MSGNO = 2;
            int ST_SPACE = 3;
            int ST_UID   = 4;
            int ST_CR    = 5;
            int ST_DOT   = 6;
            int ST_DOTCR = 7;
            int ST_END   = 8;

            int uidCount = 0;
            int state    = ST_START;
            int msgNo    = 0;
            int b = -1;

            StringBuffer uid = new StringBuffer();

            KT ktThread = KT.currentKTThread();
            
            // Same line scanner as the LIST parser, except that the second field is collected as
            // text instead of a number.
            while (state != ST_END && (b = read()) != -1) {
                KT.checkKillPending(ktThread);
                traceLog("state = " + state + "; read = " + b, Level.FINE);

                switch (b) {
                  case ' ': {
                       if (state == ST_MSGNO) {
                           state = ST_SPACE;
                       }
                       break;
                  }
                  case '\r': {
                       // The CR ending an id line moves to CR; after a lone dot it moves to DOTCR,
                       // and any other CR drops through to the cases below.
                       if (state == ST_UID || state == ST_DOT) {
                           state = state == ST_UID ? ST_CR : ST_DOTCR;
                           break;
                       }
                       // any other CR is handled like a line feed
                  }
                  case '\n': {
                       if (state == ST_CR) {
                           state = ST_START;

                           // The message number from LIST is the key, so an id for a number that
                           // LIST did not return is reported as a minor problem and dropped.
                           MessageListElement me = (MessageListElement)messageMap
                                                   .get(String.valueOf(msgNo));
                           if (me == null) {
                               mNotifier.notifyMinorProblem(0,
                                   "pop3/uid",
                                   "No message for uid: " + uid.toString());
                           } else {
                               me.uid = uid.toString();
                           }
                           // The id buffer and number are cleared for the next line; uidCount
                           // counts every complete line, matched or not.
                           uid.delete(0, uid.length());
                           msgNo = 0;
                           uidCount++;
                           break;
                       }
                       if (state == ST_DOTCR) {
                           state = ST_END;
                           break;
                       }
                       // otherwise handled like a dot
                  }
                  case '.': {
                       if (state == ST_START) {
                           state = ST_DOT;
                       }
                       break;
                  }
                  default: {
                     if ('0' <= b && b <= '9') {
                         if (state == ST_START) {
                             state = ST_MSGNO;
                         }
                         if (state == ST_MSGNO) {
                             msgNo = msgNo * 10 + (b - '0');
                         }
                     }
                     // The first printable non-space ASCII byte (33 to 126) after the separating
                     // space starts the id; the next check then appends that byte and later ones.
                     if (state == ST_SPACE && 33 <= b && b <= 126) {
                         state = ST_UID;
                     }
                     if (state == ST_UID && 33 <= b && b <= 126) {
                         uid.append((char)b);
                     }
                  }
                }
            }

            // A reply cut short is only a minor problem here; ids already parsed stay attached to
            // their entries.
            if (state != ST_END) {
                mNotifier.notifyMinorProblem(0,
                    "pop3/uid", "Unexpected char " + b);
            }
            
            if (LOGGER.isLoggable(Level.FINE)) {
                long end = System.currentTimeMillis();
                LOGGER.fine("Downloaded " + uidCount + " uids in " + (end - start) + " ms");
            }
        } else {
            // A rejected UIDL leaves each uid as null.
            LOGGER.info("Pop3 server doesn't support UIDL.");
        }
	}
	        
    /**
     * Sends RETR for the element's sequence number and copies the body into mISF, removing the
     * byte-stuffed leading dots and stopping at the terminating dot line; it returns an Item of
     * type message/rfc822 built from the bytes written.
     */
    public Item getMessage(StorageProtocol.MessageListElement me)
			         throws KT.KillPendingException,
					        StorageProtocol.FatalProtocolException,
							StorageProtocol.MinorProtocolException {

        try {
            if (sendCommand(RETR, String.valueOf(me.seqNo))) {
                int ST_START   = 0;
                int ST_CR      = 1;
                int ST_CRLF    = 2;
                int ST_CRLFDOT = 3;
                int ST_CRLFDOTCR = 4;

                Item result = null;
                // start marks the first buffer byte not yet written; the state begins at CRLF
                // because the status line just read ended a line, so a leading dot on the body's
                // first line is treated as stuffing.
                int start   = mPos;
                int state   = ST_CRLF;

                KT ktThread = KT.currentKTThread();
                
                while (true) {
                    // Buffer exhausted: pending bytes are written before refilling, since
                    // fillBuffer writes new data from mPos onward.
                    if (mPos >= mLast) {
                        if (state == ST_CRLFDOT ||  state == ST_CRLFDOTCR) {
                            // A trailing dot or dot-CR may be the start of the terminator or of a
                            // stuffed dot, so those 1 or 2 bytes are held back and copied to the
                            // buffer front instead of being written.
                            int toSave = state == ST_CRLFDOT ? 1 : 2;
                            int len = mPos - toSave - start;
                            saveData(mISF, start, len);
                            // With toSave 2 both bytes are needed, and with toSave 1 only the dot
                            // at index 0 counts, because mPos is set to 1 and the refill
                            // overwrites index 1.
                            mBuffer[0] = (byte)'.';
                            mBuffer[1] = (byte)'\r';
                            mPos = toSave;
                        } else {
                            int len = mPos - start;
                            saveData(mISF, start, len);
                            mPos = 0;
                        }
                        fillBuffer();
                        // start is reset to 0 so the carried dot or dot-CR is written with the
                        // next chunk unless the terminator or stuffing logic drops it.
                        if (mPos < mLast) {
                            start = 0;
                        } else {
                            Object note = mNotifier
                                          .notifyMinorProblem(0,
                                              "pop3/list/messages", "Unexpected end of stream");
                                          
                            throw new StorageProtocol.MinorProtocolException(note);
                        }
                    } else {
                        KT.checkKillPending(ktThread);
                        // mPos is advanced before the tests, so in the branches below mPos - 1 is
                        // the index of the current byte.
                        switch (mBuffer[mPos++]) {
                          case '\r':
                              // A CR after a line-start dot may begin the terminator; any other CR
                              // only marks a possible line end.
                              state = state == ST_CRLFDOT ? ST_CRLFDOTCR : ST_CR;
                              break;
    
                          case '\n':
                              // Moves CR to CRLF, which is the state that watches for a line-start
                              // dot.
                              if (state == ST_CR) {
                                  state++;
                              } else if (state == ST_CRLFDOTCR) {
                                  
                                  // Subtracting 3 leaves out the dot, CR and LF of the terminator;
                                  // the CRLF that ended the last body line is kept.
                                  int len = mPos - start - 3;
                                  mMsgCount++;
                                  saveData(mISF, start, len);
    
                                  ISFactoryOutputStream.InputStreamAndSize
                                        data = mISF.done();
                                  
                                  result = new Item("message/rfc822",
                                                           data.in,
                                                           data.size,
                                                           null,
                                                           new String[] {},
                                                           new String[] {});
    
                                  return result;
                              } else {
                                  state = ST_START;
                              }
                              break;
                              
                          case '.':
                              // A dot right after CRLF is held until the next byte shows whether
                              // it is stuffing, a stuffed dot or the terminator.
                              if (state == ST_CRLF) {
                                  state = ST_CRLFDOT;
                              } else if (state == ST_CRLFDOT) {
                                  // For a line starting with two dots, len writes everything
                                  // before the first dot and start moves to the second dot, so two
                                  // dots followed by abc is stored as one dot followed by abc.
                                  int len = mPos - start - 2;
                                  saveData(mISF, start, len);
                                  start = mPos - 1;
                                  state = ST_START;
                              }
                              break;
    
                          default:
                             // A single dot at a line start followed by other text is dropped by
                             // writing up to it and restarting at the current byte.
                             if (state == ST_CRLFDOT) {
                                 int len = mPos - start - 2;
                                 saveData(mISF, start, len);
                                 start = mPos - 1;
                             }
                             state = ST_START;
                        }
                    }
                }
            } else {
                Object note = mNotifier
                              .notifyMinorProblem(0,
                                  "pop3/list/messages", mResp.toString());
                throw new StorageProtocol.MinorProtocolException(note);
            }
        } catch (IOException ioe) {
            Object note = mNotifier
                          .notifyMajorProblem(0,
		                                  "pop3/list/messages",
										  "Failed to download message.", ioe);
            throw new StorageProtocol.FatalProtocolException(note);
        }
    }

    /**
     * Writes a slice of mBuffer and adds its length to mByteCount; a zero length writes nothing.
     */
    private void saveData(OutputStream out, int start, int length)
                    throws IOException {
        out.write(mBuffer, start, length);
        mByteCount += length;
    }
    
    /**
     * Sends DELE for the element's sequence number; a rejection and an I/O error are both fatal.
     */
    public void deleteMessage(StorageProtocol.MessageListElement me)
			            throws KT.KillPendingException,
			                   StorageProtocol.FatalProtocolException {
        try {
            if (!sendCommand(DELE, String.valueOf(me.seqNo))) {
                Object note = mNotifier
                              .notifyMajorProblem(0,
                                  "pop3/list/delete", "Failed to delete the message from the server.");
                throw new StorageProtocol.FatalProtocolException(note);
            }
            KT.checkKillPending();
        } catch (IOException ioe) {
            Object note = mNotifier
                          .notifyMajorProblem(0,
                              "pop3/list/delete", "Failed to delete the message from the server.", ioe);
            throw new StorageProtocol.FatalProtocolException(note);
        }
    }
    
    /**
     * Sends RSET first when reset is true, then QUIT; failures are only minor notes, rejected
     * replies are ignored, and the connection is closed in every case.
     */
    public void endSession(boolean reset) {
        if (reset) {
            try {
                sendCommand(RSET);
            } catch (IOException ioe) {
                mNotifier.notifyMinorProblem(0,
                        "pop3/endsession", "Failed to reset.");
            }
        }

        try {
            sendCommand(QUIT);
        } catch (IOException ioe) {
            mNotifier.notifyMinorProblem(0,
                    "pop3/endsession", "Failed to end session.");
        }

        cleanUp();
    }

    /**
     * Reads one status line and returns true when it starts with the OK token, false for the ERR
     * token, an unrecognised line or end of stream; the text after the token goes to mResp.
     */
    private boolean getResponse() throws IOException {
        int b = -1;
        for (int i = 0;; i++) {
            // When the index reaches the array length, the buffer is doubled and the bytes read so
            // far are kept, so status lines of any length fit.
            if (i >= mRespBuf.length) {
                byte temp[] = new byte[mRespBuf.length * 2];
                System.arraycopy(mRespBuf, 0, temp, 0, i);
                mRespBuf = temp;
            }

            b = read();
            // End of stream before a line feed is reported as a minor problem and counted as a
            // failed reply.
            if (b == -1) {
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer("Server: " + X.printable(mRespBuf, 0, i));
                }
                traceLog("Resp: " + X.printable(mRespBuf, 0, i), Level.INFO);
                protocolTraceLog("Get Resp: \"" + X.printable(mRespBuf, 0, i) + "\"");
                mNotifier.notifyMinorProblem(0,
                        "pop3/response", "Unexpected end of stream");
                return false;
            }

            mRespBuf[i] = (byte)b;
            // Bytes are stored until a line feed; only a complete line is checked against the
            // status tokens.
            if (mRespBuf[i] == '\n') {
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer("Server: " + X.printable(mRespBuf, 0, i + 1));
                }
                traceLog("Resp: " + X.printable(mRespBuf, 0, i + 1), Level.INFO);
                protocolTraceLog("Get Resp: \"" + X.printable(mRespBuf, 0, i + 1) + "\"");
                // Backing up over the CR makes i the length of the line content without its CRLF.
                if (i > 0 && mRespBuf[i - 1] == '\r') {
                    i--;
                }
            } else {
                continue;
            }
            int len = OK.length();
            // The token must fit within the line content before it is compared with the start of
            // the buffer.
            if ((len <= i) && OK.equals(mRespBuf, 0, len)) {
                // The text starts one byte past the token, skipping the separating space; for a
                // line that is only the token, or the token plus one byte, the start is i and the
                // text is empty.
                mResp.assign(mRespBuf, len + 1 < i ? len + 1 : i, i);
                return true;
            }
            len = ERR.length();
            if ((len <= i) && ERR.equals(mRespBuf, 0, len)) {
                mResp.assign(mRespBuf, len + 1 < i ? len + 1 : i, i);
                return false;
            }
            // A complete line that starts with neither token ends the loop and counts as a
            // failure.
            break;
        }
        return false;
    }
    
    protected final boolean sendCommand(Text cmd) throws IOException {
        return sendCommand(cmd, null);
    }
    
    /**
     * Writes one command line and reads its status line; the boolean is the getResponse result,
     * and an I/O error propagates to the caller.
     */
    protected final boolean sendCommand(Text cmd, String arg) throws IOException {
        mResp.assign(mRespBuf, 0, 0);
        byte[] line = buildCommandLine(cmd, arg);
        if (LOGGER.isLoggable(Level.FINER)) {
            // For PASS, the logged line is rebuilt with as many asterisks as the password has
            // characters, so the password never reaches the logs or the traces.
            LOGGER.finer("Client: " + X.printable(
                             cmd.equals(Pop3Constants.PASS) ?
                                 buildCommandLine(cmd, masqPassword(arg.length())) :
                                 line));
        }
        traceLog("Send: " + X.printable
                (
                        cmd.equals(Pop3Constants.PASS)
                                ? buildCommandLine(cmd, masqPassword(arg.length()))
                                        : line), Level.INFO);
        protocolTraceLog("Send request: \"" + X.printable
                (
                        cmd.equals(Pop3Constants.PASS)
                                ? buildCommandLine(cmd, masqPassword(arg.length()))
                                        : line) + "\"");

        write(line);
        return getResponse();
    }

    /**
     * Joins the command, a space and the optional argument, ends the line with CRLF, and encodes
     * it with the platform default charset.
     */
    private final byte[] buildCommandLine(Text cmd, String arg) {
        StringBuffer sb = new StringBuffer();
        sb.append(cmd.toString());
        if (arg != null) {
            sb.append(' ');
            sb.append(arg);
        }
        sb.append("\r\n");
        return sb.toString().getBytes();
    }

    /**
     * Returns len asterisks, for example three for a three-character password; zero gives an empty
     * string.
     */
    String masqPassword(int len) {
        StringBuffer b = new StringBuffer(len);
        while (len-- > 0) {
            b.append('*');
        }
        return new String(b);
    }
    
    /**
     * Reads the server greeting without sending a command; a non-OK greeting returns false, and an
     * I/O error becomes a fatal exception.
     */
    public final boolean getServerSalute()
                     throws KT.KillPendingException,
                            StorageProtocol.FatalProtocolException {
        try {
            if (getResponse()) {
                KT.checkKillPending();
                protocolTraceLog("Connected");
                return true;
            } else {
                KT.checkKillPending();
                protocolTraceLog("Invalid response: \"" + mResp + "\"");
                return false;
            }
        } catch (IOException ioe) {
            Object note = mNotifier.
                          notifyMinorProblem(0,
                              "pop3/connection",
                              "Invalid response: " + mResp);
            throw new StorageProtocol.FatalProtocolException(note);
        }
    }
    
    /**
     * Logs only when pop3.trace enabled TRACE_LOGGER, and prefixes the message so trace lines can
     * be picked out.
     */
    private void traceLog(String message, Level level) {
        if (TRACE_LOGGER != null) {
            TRACE_LOGGER.log(level, "POP3TRACE " + message);
        }
    }
    
    /**
     * Stores the new, unconnected socket in mSocket and also returns it.
     */
    protected Socket createSocket(boolean useSSL) throws IOException {
        if (useSSL) mSocket = SecurableConnection.createSocket();
        else mSocket = new Socket();
        return mSocket;
    }
        
    /**
     * Opens the connection and reads the greeting; every failure is reported through the notifier
     * and ends in a FatalProtocolException, leaving the instance unusable for commands.
     */
    public void connect(String server, int port, boolean useSSL, int timeout)
                 throws KT.KillPendingException,
                        StorageProtocol.FatalProtocolException {
    	mServer = server;
    	// A port of zero means the standard plain POP3 port, even when SSL is requested.
    	mPort = port == 0 ? 110 : port;
    	DEFAULT_POP_PORT_NUMBER = useSSL ? 995 : 110;

        try {
            mSocket = createSocket(useSSL);
            // The timeout is set before connecting, so it governs the later handshake, greeting
            // and command reads; a zero value means reads wait without limit.
            mSocket.setSoTimeout(timeout);
            protocolTraceLog("Connecting to " + mServer + ":" + mPort + (useSSL ? "(With SSL)" : "(Without SSL)"));
            // This connect call has no timeout argument, so it waits until the connection succeeds
            // or the operating system reports an error.
            mSocket.connect(new InetSocketAddress(mServer, mPort));
        } catch (BindException be) {
            LOGGER.warning("Bind Exception occured");
            String serverString;
            // The port is added to the message only when it differs from the default for the
            // chosen mode, such as server:1110 instead of server.
            if (mPort != DEFAULT_POP_PORT_NUMBER) {
                serverString = mServer + ':' + String.valueOf(mPort);
            } else {
                serverString = mServer;
            }

            Object note = mNotifier
                          .notifyMajorProblem(0 ,
                                             "pop3/connection",
                                              serverString + ": " +
                                              "Unable to connect",
                                              be);
            protocolTraceLog( server + ": " +
                             "Unable to connect");
            throw new StorageProtocol.FatalProtocolException(note);
        } catch (ConnectException ce) {

            LOGGER.warning("Connect Exception occured");
            String serverString;
            if (mPort != DEFAULT_POP_PORT_NUMBER) {
                serverString = mServer + ':' + String.valueOf(mPort);
            } else {
                serverString = mServer;
            }

            Object note = mNotifier
                          .notifyMajorProblem(0 ,
                                             "pop3/connection",
                                              serverString + ": " +
                                              "Unable to connect"
                                              , ce);
            protocolTraceLog( server + ": " +
                             "Unable to connect");

            throw new StorageProtocol.FatalProtocolException(note);
        } catch (NoRouteToHostException nrte) {
            LOGGER.warning("No Route to Host Exception occured");

            String serverString;
            if (mPort != DEFAULT_POP_PORT_NUMBER) {
                serverString = mServer + ':' + String.valueOf(mPort);
            } else {
                serverString = mServer;
            }


            Object note = mNotifier
                          .notifyMajorProblem(0 ,
                                             "pop3/connection",
                                              serverString + ": " +
                                              "Unable to reach server", nrte);
            protocolTraceLog( server + ": " +
                    "Unable to reach server");


            throw new StorageProtocol.FatalProtocolException(note);

        } catch (PortUnreachableException pe) {
        	LOGGER.warning("Port Unreachable Exception occured");

            String serverString;
            if (mPort != DEFAULT_POP_PORT_NUMBER) {
                serverString = mServer + ':' + String.valueOf(mPort);
            } else {
                serverString = mServer;
            }
            protocolTraceLog( server + ": " +
                              "Unable to reach server");

            Object note = mNotifier
            .notifyMajorProblem(0 ,
                               "pop3/connection",
                                serverString + ": " +
                                "Unable to reach server", pe);
            throw new StorageProtocol.FatalProtocolException(note);




        } catch (UnknownHostException uoe) {
            LOGGER.warning("Unknown Host Exception occured");
            String serverString;
            if (mPort != DEFAULT_POP_PORT_NUMBER) {
                serverString = mServer + ':' + String.valueOf(mPort);
            } else {
            	serverString = mServer;
            }
            Object note = mNotifier
                          .notifyMajorProblem(0 ,
                                             "pop3/connection",
                                              serverString + ": " +
                                              "Cannot resolve server"
                                              , uoe);
            protocolTraceLog( server + ": " +
                    "Cannot resolve server");
            throw new StorageProtocol.FatalProtocolException(note);

        } catch (SocketException ioe) {
            // Bind, connect, no-route and port-unreachable failures are SocketException subclasses
            // already caught above; this catch takes the remaining socket errors.
            LOGGER.warning("Socket Exception occured");
            protocolTraceLog("Network error");
            Object note = mNotifier
                          .notifyMajorProblem(0,
                                              "pop3/connection",
                                              "Network error",
                                              ioe);
            throw new StorageProtocol.FatalProtocolException(note);
        } catch (SSLException e) {
            // SSL failures raised while connecting, before the explicit handshake, are reported
            // with the same server-and-port text.
            String lServer;
            if (mPort != DEFAULT_POP_PORT_NUMBER) {
                lServer = server + ':' + String.valueOf(mPort);
            } else {
                lServer = server;
            }

            LOGGER.warning(lServer + ": General SSL error.");
            LOGGER.warning(X.getFullDescription(e));
            protocolTraceLog( server + ": General SSL error.");
            Object note = mNotifier
                    .notifyMajorProblem(0 ,
                                       "pop3/connection",
                                        lServer + ": " +
                                        "General SSL error", e);
            throw new StorageProtocol.FatalProtocolException(note);
            
        } catch (SocketTimeoutException ste) {
            LOGGER.warning("Socket timeout occured");
            protocolTraceLog("Network timeout error");
            Object note = mNotifier
                .notifyMajorProblem(0,
                                    "pop3/connection",
                                    "Network timeout error",
                                    ste);
            throw new StorageProtocol.FatalProtocolException(note);

        } catch (ProtocolException pe) {
            LOGGER.log(Level.SEVERE, "Protocol Exception occured", pe);
            protocolTraceLog("Protocol Exception occured");
            Object note = mNotifier
                          .notifyMajorProblem(0,
                                              "pop3/connection",
                                              "Network error",
                                              pe);
            
            throw new StorageProtocol.FatalProtocolException(note);
        } catch (IOException ex) {
            // Catches I/O failures not matched above, such as a failure while creating the socket.
            LOGGER.warning("IOException at connect");
            Object note = mNotifier
                          .notifyMajorProblem(0,
                                              "pop3/connection",
                                              "Connection Failed", ex);
            throw new StorageProtocol.FatalProtocolException(note);
        } catch (Throwable tt) {
            // Anything else, including runtime errors, is logged and wrapped directly, so this
            // exception carries the throwable rather than a notifier note.
            LOGGER.warning(X.getFullDescription(tt));
            mNotifier.notifyMajorProblem(0,
                                         "pop3/connection",
                                         tt.toString(),
                                         tt);
            throw new StorageProtocol.FatalProtocolException(tt);
        }


        if (useSSL) {
            // The handshake runs explicitly so certificate and key problems are reported here,
            // before any data is read; the cast relies on createSocket(true) having produced an
            // SSLSocket.
            try {
                ((SSLSocket)mSocket).startHandshake();
            } catch (SSLHandshakeException e) {
                LOGGER.warning(X.getFullDescription(e));
                Object note = null;
                // A handshake failure caused by certificate validation is reported as an untrusted
                // certificate, and other causes as a general handshake failure.
                if (e.getCause() instanceof CertificateException) {
                    LOGGER.warning(mServer + ": " + "Untrusted certificate.");
                    note = mNotifier.notifyMajorProblem(0,
                            "pop3/connection",
                            mServer + ": " + "Untrusted certificate",
                            e);
                    protocolTraceLog( mServer + ": " + "Untrusted certificate.");
                } else {
                    LOGGER.warning(mServer + ": " + "SSL handshake failed.");
					note = mNotifier.notifyMajorProblem(0,
		                "pop3/connection",
		                mServer + ": " + "SSL handshake failed",
		                e);
                     protocolTraceLog( mServer + ": " + "SSL handshake failed.");

                }
                throw new StorageProtocol.FatalProtocolException(note);
            } catch (SSLKeyException e) {
                LOGGER.warning(mServer + ": " + "Bad SSL key.");
                protocolTraceLog( mServer + ": " + "Bad SSL key.");
                LOGGER.warning(X.getFullDescription(e));
                Object note = mNotifier.notifyMajorProblem(0,
			                 "pop3/connection",
			                 mServer + ": " + "Bad SSL key",
                             e);
                throw new StorageProtocol.FatalProtocolException(note);
            } catch (SSLPeerUnverifiedException e) {
                LOGGER.warning(mServer + ": " + "Peer not verifiable.");
                protocolTraceLog( mServer + ": " + "Peer not verifiable.");
                LOGGER.warning(X.getFullDescription(e));
                Object note = mNotifier.notifyMajorProblem(0,
			                  "pop3/connection",
			                  mServer + ": " + "Peer not verifiable",
                              e);
                throw new StorageProtocol.FatalProtocolException(note);
            } catch (SSLProtocolException e) {
                LOGGER.warning(mServer + ": " + "SSL protocol failure.");
                protocolTraceLog( mServer + ": " + "SSL protocol failure.");
                LOGGER.warning(X.getFullDescription(e));
                Object note = mNotifier.notifyMajorProblem(0,
		                      "pop3/connection",
			                  mServer + ": " + "SSL protocol failure",
                              e);
                throw new StorageProtocol.FatalProtocolException(note);
            } catch (SSLException e) {
                // The specific SSL exceptions are caught above, so this catch handles the other
                // SSLException types, again singling out a certificate cause.
                Object note = null;
                if (e.getCause() instanceof CertificateException) {
                    LOGGER.warning(mServer + ": " + "Untrusted certificate.");
                    protocolTraceLog(mServer + ": " + "Untrusted certificate.");
                    note = mNotifier.notifyMajorProblem(0,
		                      "pop3/connection",
			                  mServer + ": " + "Untrusted certificate",
                              e);
                } else {
                    LOGGER.warning(mServer + ": " + "General SSL error.");
                    protocolTraceLog( mServer + ": " + "General SSL error.");
                    note = mNotifier.notifyMajorProblem(0,
		                      "pop3/connection",
			                  mServer + ": " + "General SSL error");
                }
                LOGGER.warning(X.getFullDescription(e));
                throw new StorageProtocol.FatalProtocolException(note);
            } catch (IOException e) {
                // Any other I/O failure during the handshake is reported as a general SSL error.
                Object note = mNotifier
                        .notifyMajorProblem(0 ,
                                           "pop3/connect" ,
                                           "SSL error",
                                           e);
                throw new StorageProtocol.FatalProtocolException(note);
            }
        }
        
        try {
            // The streams are taken only after a successful handshake, so on SSL connections all
            // reads and writes go through the encrypted layer.
            mOut = mSocket.getOutputStream();
            mIn  = mSocket.getInputStream();

            // A greeting that is not OK is fatal, with the server's text from mResp included in
            // the note.
            if (!getServerSalute()) {
                Object note = mNotifier
                              .notifyMinorProblem(0,
                                  "pop3/connection",
                                  "Invalid response: " + mResp); 
                throw new StorageProtocol.FatalProtocolException(note);
            }
        } catch (IOException e) {
            Object note = mNotifier
                          .notifyMajorProblem(0,
                                              "pop3/connection",
                                              "Failed to connect.", e);
            throw new StorageProtocol.FatalProtocolException(note);
        }
    }
    
    /**
     * Writes straight to the socket stream with no buffering here; a line goes out in one write
     * call.
     */
    public final void write(byte b[]) throws IOException {
        mOut.write(b);
    }
    
    /**
     * Serves bytes from mBuffer and refills only when it is empty, resetting mPos to 0 first so
     * the refill starts at the buffer front; -1 signals end of stream.
     */
    public final int read() throws IOException {
        if (mPos < mLast) {
            return mBuffer[mPos++];
        } else {
            mPos = 0;
            fillBuffer();
            return mPos < mLast ? (int) mBuffer[mPos++] : -1;
        }
    }

    /**
     * Appends data to mBuffer starting at mPos and sets mLast to the end of the new data; mLast
     * equal to mPos afterwards means end of stream.
     */
    public final void fillBuffer() throws IOException {
        int avl = mIn.available();
        // With nothing available, a single-byte read blocks until data arrives, the stream ends,
        // or the socket timeout raises an exception.
        if (avl == 0) {
            int b = mIn.read();
            if (b < 0) {
                mLast = mPos;
            } else {
                mBuffer[mPos] = (byte)b;
                mLast = mPos + 1;
            }
        } else  {
            // The read is limited to the free space after mPos; with mPos 1 and 2000 bytes
            // available, 1023 bytes are read and the rest wait for the next fill.
            if (avl > (mBuffer.length - mPos)) {
                avl = mBuffer.length - mPos;
            }

            int n = mIn.read(mBuffer, mPos, avl);

            if (n <= 0) {
                mLast = mPos;
            } else {
                mLast = mPos + n;
            }
        }
    }

    /**
     * Closes the input stream, output stream and socket in that order, ignoring close errors, then
     * clears the fields so a second call does nothing.
     */
    public final void cleanUp() {
        if (null != mIn) {
            try {
                mIn.close();
            } catch (IOException ioe) {
            }
        }
        if (null != mOut) {
            try {
                mOut.close();
            } catch (IOException ioe) {
            }
        }

        if (null != mSocket) {
            try {
                mSocket.close();
            } catch (IOException ioe) {
            }
        }
        
        mSocket = null;
        mIn     = null;
        mOut    = null;
    }

    /**
     * Returns the mailbox built by authenticate, or null before authenticate has run.
     */
    public String getMailBox() {
        return mMailbox;
    }

    /**
     * POP3 takes no extra parameters, so the list is ignored.
     */
    public void initializeExtraParams(AList list) { }
    
    /**
     * Sends the message to the shared protocol tracer only when tracing was enabled at class load.
     */
    private void protocolTraceLog(String message){
    	if(protocolTrace && protocolTracer != null)
    		protocolTracer.logProtocolTracing(message);
    }
}
