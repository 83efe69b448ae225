/*
 * Parses the lines returned for a login command. Each line becomes an AList through
 * scanStatusResponse and is kept in order so getReasonForFailure can find a tagged NO or BAD text.
 * setType reads success from the last line.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;

import st.ata.util.Text;

/**
 * A base class for all login responses.
 */
public class LoginResponse extends Response {
    private String mCmdTag;
    protected Vector mResponseList;
    protected Vector mResponse;

    LoginResponse(String cmdTag,Vector v){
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
