/*
 * Parses the server's lines after a logout command. Each line is scanned into an AList and kept in
 * order for getReasonForFailure, where an untagged BYE or a tagged NO/BAD supplies the text.
 * Success comes from the last line through setType.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.Text;

/**
 * A base class for all Logout responses
 */
class LogoutResponse extends Response {
    private static final Logger LOGGER=Logger.getLogger(Response.class.getName());
    protected Vector mResponseList;
    protected Vector mResponse;

    private String mCmdTag;

    public LogoutResponse(String cmdTag,Vector v){
        // The tag is stored before scanning because scanStatusResponse compares each line's first
        // token with getCmdTag.
        mCmdTag=cmdTag;
        mResponse=v;
        mResponseList=new Vector();
        scanResponse();
        setType(v);
    }

    private void scanResponse(){
        for (Enumeration e=mResponse.elements();e.hasMoreElements();){
            Text t=(Text)e.nextElement();
            mResponseList.addElement(scanStatusResponse(t));
        }
    }

    public String getCmdTag() {
        return mCmdTag;
    }

    public String getReasonForFailure() {
        return getReasonForFailure(mResponseList);
    }
}
