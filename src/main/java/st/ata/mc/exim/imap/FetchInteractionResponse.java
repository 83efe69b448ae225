/*
 * Tracks a FETCH reply that arrives in pieces, where an item whose value is an IMAP literal "{n}"
 * makes the response wait for n octets. The caller checks isWaitingForOctet and getOctetCount,
 * reads the octets for msgDataItemWaitingFor, then calls receiveOctetsDone. That call passes any
 * still-missing items to extractMsgDataItems with the text that follows. addResponseLine appends
 * further lines until isComplete finds a tagged line.
 */
package st.ata.mc.exim.imap;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.Text;

class FetchInteractionResponse extends FetchResponse {
	private final static Logger LOGGER = Logger.getLogger ( Response.class.getName() );            

	private Vector mWaitingMsgDataItems;
	private boolean mWaitingForOctets;
	private AList mWaitingResponseAList;
	private int mOctetCount;

	public FetchInteractionResponse(String cmdTag, String[] cmdArgs, Vector v) {
		super(cmdTag, cmdArgs, v);
	}

	protected void analyzeOctetContents( String resp, AList l ) {

		for( int i=0; i<mCmdArgs.length; i++ ) {
			String name = mCmdArgs[i];
			// Only items not yet in the AList are examined; the token after the item name and one
			// separator character is taken as its value.
			if( l.getType(mCmdArgs[i])==0) {
				int pos = resp.indexOf(name);
				if(pos!=-1) {
					String t = getNextToken(resp, pos+name.length()+1);
					if ( t != null ){
						if(t.startsWith("{")) {
							// Strips the braces, e.g. "{1024}" gives an octet count of 1024; every
							// still-missing item from this one on is queued, because the rest of
							// the line comes after the literal.
							String oc = t.substring(1, t.length()-1);
							mWaitingForOctets = true;
							mOctetCount = Integer.parseInt(oc);
							mWaitingResponseAList = l;
							if(mWaitingMsgDataItems==null)
							mWaitingMsgDataItems = new Vector();
							for(int rem =i; rem< mCmdArgs.length; rem++) {
								if( l.getType(mCmdArgs[rem])==0) {
									mWaitingMsgDataItems.addElement(mCmdArgs[rem]);
								}
							}
						}
						else {
							l.putString( name, t );
						}
					}
				}
			}
		}
	}


	public boolean isWaitingForOctet() {
		return mWaitingForOctets;
	}

	public int getOctetCount() {
		return mOctetCount;
	}

	public void receiveOctetsDone( String msgdataitem, Text t ) {
		// Drops the item whose octets arrived; any items still queued are parsed from t into the
		// same AList that started the wait.
		mWaitingMsgDataItems.remove(msgdataitem);
		mWaitingForOctets = false;
		mOctetCount = 0;
		if(mWaitingMsgDataItems.size() > 0) {
			extractMsgDataItems( t.toString(), (String[])mWaitingMsgDataItems.toArray(new String[0]), 
													 mWaitingResponseAList );
	  }
		else {
			LOGGER.finer("Does it cotain )"+t);
		}
	}

	public boolean isComplete() {
		for(Iterator it=mResponseList.iterator(); it.hasNext(); ) {
			AList l = (AList)it.next();
			// The reply counts as complete once any scanned line, from the first batch or appended
			// later, is a tagged response.
			if( l.getType("IsTaggedResponse") == 3) {
				return true;
			}
		}
		return false;
	}

	public void addResponseLine( Text t ) {
		AList l = scanStatusResponse(t);
		mResponse.addElement(t);
		mResponseList.addElement(l);
		if(l.getType("IsTaggedResponse") == 3) {
			setType( t );
		}
	}

	public String msgDataItemWaitingFor() {
		if(mWaitingMsgDataItems.size() > 0) {
			// Returns the oldest queued item, which is the one whose literal was seen first.
			return (String)mWaitingMsgDataItems.elementAt(0);
		}
		return null;
	}

}
