/*
 * Parses the lines a server returns for a FETCH of message sizes and UIDs into MessageEntry
 * records. The constructor passes each raw Text line to Response.scanStatusResponse. For untagged
 * lines that begin with a number, that method calls analyzeFurther here, which checks for the
 * FETCH keyword, records the message number and hands the parenthesized items to
 * extractMsgDataItems. extractMsgDataItems stores one string per requested item name. setType then
 * takes the result from the last line, and getDetails later reads the stored entries.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.Text;

/**
 * A base class for all messages transfer related responses
 */
public class FetchMessageResponse extends Response implements ImapConstants{
    private static final Logger LOGGER=Logger.getLogger(Response.class.getName());
    protected String[] mCmdArgs;
    protected Vector mResponseList;
    protected Vector mResponse;
    private String mCmdTag;

    public FetchMessageResponse(String cmdTag,String[] args,Vector v){
        // The tag and mCmdArgs must be set before scanResponse runs, because scanStatusResponse
        // calls getCmdTag to find the tagged line and analyzeFurther reads mCmdArgs during the
        // scan.
        mCmdTag=cmdTag;
        mCmdArgs=args;
        mResponse=v;

        mResponseList=new Vector();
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

    /**
     * Appends one MessageEntry to v for each parsed FETCH entry, in line order, and skips entries
     * that fail the IsFetchResponse check. A missing number, size or UID, or a size that is not an
     * integer, stops the scan with false; entries added before it stay in v.
     */
    public boolean getDetails(Vector v) {

        for (Enumeration e = mResponseList.elements(); e.hasMoreElements();) {
            AList l = (AList) e.nextElement();

            if (l.getType("IsFetchResponse") != 3){
                continue;
            }

            if (l.getType("Message-Number") != 3) {
                return false;
            }

            MessageEntry me = new MessageEntry();
            me.mMessageNo = l.getInt("Message-Number");
            if (l.getType(SIZE.toString()) != 5) {
                return false;
            }
            try {
                // The size arrives as text because extractMsgDataItems stores every item with
                // putString.
                me.mSize = Integer.parseInt(l.getString(SIZE.toString()));
            } catch (NumberFormatException ex) {
                return false;
            }
            if (l.getType(UID.toString()) != 5) {
                return false;
            }
            me.mUid = l.getString(UID.toString());

			LOGGER.finer("MESSAGE ENTRY : " +me.mMessageNo+"UID"+ me.mUid +"SIZE"+me.mSize);

            v.addElement(me);
        }

        return true;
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
                // The value token starts one character past the name. In "UID 20378 RFC822.SIZE
                // 1632", UID is found at 0 and yields "20378", and RFC822.SIZE is found at 10 and
                // yields "1632".
                String t = getNextToken(property, pos + name.length() + 1);
                if (t != null) {
                    if (t.startsWith("(")) {
                        int startbracketpos = pos + name.length() + 1;
                        // A parenthesized value is stored from its '(' up to, but not including,
                        // the first ')' after it.
                        int endbracketpos = property.indexOf(')', startbracketpos);
                        if (endbracketpos != -1) {
                            l.putString(name,property.substring(startbracketpos, endbracketpos));
                        }
                    } else {
                        // A brace token announcing a literal is not stored; the whole text still
                        // goes to analyzeOctetContents afterwards.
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

		// For "16471 FETCH (UID 20378 ...)" the first '(' opens the item list and the final ')' is
		// dropped. With no '(' at all, start is -1 and the whole line is passed on.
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
