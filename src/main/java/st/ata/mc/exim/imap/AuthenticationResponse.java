/*
 * Holds the server lines of an IMAP authentication exchange, each scanned into an AList kept in
 * mResponseList. The constructor scans the first batch and sets the type from it. The Response
 * hook analyzeCommandContinuation sets the continuation flag, and addResponse appends later lines,
 * clears the flag and resets the type from any tagged line.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import st.ata.util.AList;
import st.ata.util.Text;

class AuthenticationResponse extends Response {
	protected Vector mResponseList;
	protected Vector mResponse;
	private String mCmdTag;
	private boolean mContinuationMode;

	public AuthenticationResponse(String cmdTag, Vector v) {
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

	protected void analyzeCommandContinuation( String resp, AList l ) {
		mContinuationMode = true;
	}

	boolean isCommandContinuation() {
		return mContinuationMode;
	}

	void addResponse( Vector v ) {
		mContinuationMode = false;
		for( Iterator it = v.iterator(); it.hasNext(); ) {
			Text t = (Text)it.next();
			AList l = scanStatusResponse(t);
			mResponseList.addElement(l);
			// Only a line whose AList has "IsTaggedResponse" with type 3 updates the type, so
			// untagged lines appended later leave the type unchanged.
			if(l.getType("IsTaggedResponse") == 3) {
				setType( t );
			}
		}
	}

	public String getReasonForFailure() {
		return Response.getReasonForFailure(mResponseList);
	}

}
