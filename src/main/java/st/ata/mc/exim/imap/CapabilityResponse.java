/*
 * Parses the reply to an IMAP CAPABILITY command, scanning each line into an AList through the
 * inherited scanStatusResponse. The analyzeFurther hook looks for an "AUTH=" token on a CAPABILITY
 * line and stores the mechanism under "Auth". getAuthenticationType returns the first stored
 * mechanism, or null if no line had one.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.Text;

class CapabilityResponse extends Response{
	private final static Logger LOGGER = Logger.getLogger( Response.class.getName() );

	protected Vector mResponseList;
	protected Vector mResponse;
	private String mCmdTag;

	public CapabilityResponse(String cmdTag, Vector v) {
		mCmdTag = cmdTag;
		mResponse = v;
		mResponseList = new Vector();
		scanResponse();
		setType( v );
	}

	public void scanResponse() {
		Enumeration e = mResponse.elements();
		while(e.hasMoreElements()) {
			Text t = (Text)e.nextElement();
			mResponseList.addElement(scanStatusResponse(t));
		}
	}


	protected void analyzeFurther( String resp, AList l ) {

		String s = getNextToken( resp, 0 );
		if(s.equals("CAPABILITY")) {
			String auth = "AUTH=";
			int pos = resp.indexOf(auth);
			if( pos!= -1 ) {
				// The token starts at the "AUTH=" prefix, so "AUTH=PLAIN" yields "PLAIN"; only the
				// first AUTH= on a line is recorded.
				String t = getNextToken(resp, pos);
				l.putString("Auth", t.substring(auth.length()));
			}
		}
		else {
			// A line whose first token is anything else is only logged, and its AList gets no
			// "Auth" entry.
			LOGGER.info("Corrupted data : "+resp);
			return;
		}
	}

	public String getCmdTag() {
		return mCmdTag;
	}

	public String getAuthenticationType() {

		for(Iterator it=mResponseList.iterator(); it.hasNext(); ) {
			AList l  = (AList)it.next();
			// Lines without an "Auth" entry are passed over, and when several lines carry one, the
			// first in reply order wins.
			if( l.getType("Auth") == 5) {
				return l.getString("Auth");
			}
		}

		return null;
	}

	public String getReasonForFailure() {
		return Response.getReasonForFailure(mResponseList);
	}

}
