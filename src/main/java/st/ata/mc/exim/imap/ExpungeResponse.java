/*
 * Holds the reply to an IMAP EXPUNGE command: each server line is scanned into an AList, the
 * response type is set from the whole batch, and the failure reason is looked up across the
 * scanned lines.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.Text;

class ExpungeResponse extends Response {
	private final static Logger LOGGER = Logger.getLogger( Response.class.getName() );

	protected Vector mResponseList;
	protected Vector mResponse;
	private String mCmdTag;

	public ExpungeResponse(String cmdTag, Vector v) {
		mCmdTag = cmdTag;
		mResponse = v;
		mResponseList = new Vector();
		scanResponse();
		setType( v );
	}

	private void scanResponse() {
		Enumeration e = mResponse.elements();
		while(e.hasMoreElements()) {
			Text t = (Text)e.nextElement();
			mResponseList.addElement(scanStatusResponse(t));
		}
	}

	public String getCmdTag() {
		return mCmdTag;
	}

	public String getReasonForFailure() {
		return Response.getReasonForFailure(mResponseList);
	}

}
