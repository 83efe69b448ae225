/*
 * Parses the lines returned for a mailbox select. Each line is scanned into an AList, where "* 23
 * EXISTS" becomes an EXISTS entry of 23. getExists reports that message count, and success and
 * failure text come from the shared Response logic.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.Text;

/**
 * A base class for all Select responses.
 */
public class SelectResponse extends Response {
    private static final Logger LOGGER=Logger.getLogger(Response.class.getName());
    private static final String EXISTS = "EXISTS";

    private Vector mResponseList;
    private Vector mResponse;
    private String mCmdTag;

    public SelectResponse(String cmdTag,Vector v){
        mCmdTag=cmdTag;
        mResponse=v;
        mResponseList=new Vector();
        scanResponse();
        setType(v);
    }

    private void scanResponse(){
        for (Enumeration e=mResponse.elements();e.hasMoreElements();){
            Text t= (Text) e.nextElement();
            mResponseList.addElement(scanStatusResponse(t));
        }
    }

    /**
     * Returns the count from the first entry whose EXISTS check passes, or 0 when no line carried
     * one, as with a failed select.
     */
    public int getExists(){
        for (Enumeration e=mResponseList.elements();e.hasMoreElements();){
            AList l= (AList) e.nextElement();
            if (l.getType(EXISTS)==3){
                return l.getInt(EXISTS);
            }
        }
        return 0;
    }

    public String getCmdTag() {
        return mCmdTag;
    }

    public String getReasonForFailure() {
        return getReasonForFailure(mResponseList);
    }
}
