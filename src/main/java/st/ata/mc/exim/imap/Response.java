/*
 * Holds the parsing shared by all IMAP command responses. scanStatusResponse splits each line into
 * an AList: untagged status lines get a Condition plus optional Response-Code and Readable-Text;
 * numeric data lines get a count keyed by their keyword or a call to analyzeFurther; continuation
 * lines go to analyzeCommandContinuation; and the line bearing the command tag is flagged
 * IsTaggedResponse. setType reads the last line to fix the line kind and whether the command
 * succeeded. Subclasses supply the tag through getCmdTag.
 */
package st.ata.mc.exim.imap;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

/**
 * A basic Imap response.
 */
public class Response {
  private static final Logger LOGGER=Logger.getLogger(Response.class.getName());
    // Responses fall into 3 categories: completion responses to our command,
    // continuation requests from the server (+..),
    // and status indications (*) coming at any time.

	//interested fields
	private static final String OK="OK";
	private static final String BYE="BYE";
	private static final String NO="NO";
	private static final String BAD="BAD";
	private static final String PREAUTH="PREAUTH";
	private static final String ALERT="ALERT";
	private static final String NEWNAME="NEWNAME";
	private static final String PARSE="PARSE";
	private static final String PERMANENTFLAGS="PERMANENTFLAGS";
	private static final String READONLY="READ-ONLY";
	private static final String READWRITE="READ-WRITE";
	private static final String TRYCREATE="TRYCREATE";
	private static final String UIDVALIDITY="UIDVALIDITY";
	private static final String UNSEEN="UNSEEN";

    public static final int rOK=1;
    public static final int rNO=2;
    public static final int rBAD=3;
    public static final int rILLEGAL=4;

    private static final int tSTATUS=4;
    private static final int tCONTINUATION=5;
    private static final int tCOMPLETION=6;
	/**
	 * Starts at tSTATUS, which equals none of the r codes, so isSuccessfull stays false unless
	 * setType sees OK.
	 */
	protected int mResultType=tSTATUS;
    private int mType;

    public boolean isSuccessfull(){
        return (mResultType==rOK);
    }

    protected void setType(Vector v){

        // Only the last line decides the result, and an empty vector makes lastElement throw
        // NoSuchElementException.
        Object l=v.lastElement();
        if (l instanceof Text){
            setType((Text)l);
        }
    }

    protected void setType(Text t){

        StringTokenizer st1=new StringTokenizer(t.toString());

        int ST_TAGIDENTIFIER=1;
	    int ST_RESULTIDENTIFIER=2;
	    int ST_OTHER=3;


		// The first token sets the line kind and the second sets the result; later tokens are
		// ignored. For "A001 OK LOGIN completed", mType becomes tCOMPLETION and mResultType
		// becomes rOK, while a second token other than OK, NO or BAD leaves mResultType unchanged.
		int state=ST_TAGIDENTIFIER;

        while (st1.hasMoreElements()){
            String token=st1.nextToken();

            if (state==ST_TAGIDENTIFIER){
                //check for standard codes
                if (token.equals("*")){
                    mType=tSTATUS;
                }
                else
					if (token.equals("+")){
                        mType=tCONTINUATION;
                    }
                    else{
                        mType=tCOMPLETION;
                    }

		        state=ST_RESULTIDENTIFIER;
            }
	        else
				if (state==ST_RESULTIDENTIFIER){
					if (token.equals(OK)){
                        mResultType=rOK;
                    }
                    else
					if (token.equals(NO)){
                        mResultType=rNO;
                    }
                    else
					if (token.equals(BAD)){
                        mResultType=rBAD;
                    }
                    else
	    				if (token.endsWith(PREAUTH) && this instanceof GreetingResponse) {
						    GreetingResponse r=(GreetingResponse)this;
						    r.setAsPreAuth();
                    }

	                state=ST_OTHER;
                }

        }
    }

    protected static String getNextToken(String response,int scanStartPos){

        // Returns the text from scanStartPos up to the next space or the end. It returns null only
        // when the start lies past the end, and an empty string when the start equals the length
        // or sits on a space. getNextToken("UID 20378", 4) gives "20378".
        if (scanStartPos > response.length()){
            return null;
        }

        int pos=response.indexOf(' ',scanStartPos);

        if (pos!=-1){
            return response.substring(scanStartPos,pos);
        }
        else{
            return response.substring(scanStartPos);
        }
    }

	//resp-cond-state    =  ("OK" / "NO" / "BAD") SP resp-text
	//resp-text          =  ["[" resp-text-code "]" SP] text
	//resp-text-code     =  "ALERT" / "PARSE" / "READ-WRITE" / "TRYCREATE"/ "READ-ONLY" / "UIDVALIDITY" SP nz-number /
	//                      "UNSEEN" SP nz-number / atom [SP 1*<any TEXT-CHAR except "]">]

	private static void getResponseCode(String s,AList rl){

		int scanPos=0;

		String token=Response.getNextToken(s,scanPos);

		if (token!=null) {
			// Only the first word of the bracketed code is kept, so "UNSEEN 12" stores just UNSEEN
			// under Code.
			rl.putString("Code",token);

			if (token.equals(NEWNAME)){
			}
		}

	}

	protected void scanResponseCodeAndReadableText(String resp,int scanPos,AList l){

		String s=Response.getNextToken(resp, scanPos);

		if (s!=null){
			//If the first token is data in square then that is response code;otherwise readable text
			if (s.startsWith("[")) {

				// For "[ALERT] Mailbox full" the code is ALERT and scanning resumes just past ']',
				// so the readable text becomes "Mailbox full".
				int endPos = resp.indexOf("]",scanPos);

				AList rl = new HashtableAList();
				getResponseCode(resp.substring(scanPos + 1, endPos), rl);
				l.putAList("Response-Code", rl);

				scanPos=endPos+1;
			}

			// Readable text is stored, trimmed, only when at least two characters remain from
			// scanPos.
			if (resp.length()>scanPos+1){
				l.putString("Readable-Text",resp.substring(scanPos).trim());
			}
		}
	}

    //tagged-resp        =  tag SP resp-cond-state CRLF
    protected  AList scanStatusResponse(Text t){

        AList l=new HashtableAList();

        String resp=t.toString();

        //check for empty string
        if (t.isEmpty()){
	        return l;
        }

        //Get the first Token
        int scanPos=0;

        String s=Response.getNextToken(resp, scanPos);

        scanPos+=s.length()+1;
        if (s.equals("*")) {
            s=Response.getNextToken(resp, scanPos);

            if (s!=null){
                //This is conditional state
                if (s.equals(OK)||s.equals(BAD)||s.equals(PREAUTH)||s.equals(NO)||s.equals(BYE)){
                    //resp-cond-state
                    l.putString("Condition", s);
                    scanPos+=s.length()+1;

	                //Now it is response-text
	                if (scanPos>resp.length()){
	                    // Keeps substring in range when the line ends right after the keyword, as
	                    // in "* OK".
	                    scanPos=resp.length();
                    }

	                scanResponseCodeAndReadableText(resp, scanPos, l);
                }
                else{
                    //This is  different type
                    // "*" SP 1*<any TEXT-CHAR except "+"> ["[" resp-text-code *["]" SP
                    try{
                        // A numeric second token marks message data. "* 23 EXISTS" ends at its
                        // keyword, so EXISTS is stored as 23. "* 16471 FETCH (...)" has more text,
                        // so analyzeFurther gets the line from the number onward.
                        int val=Integer.parseInt(s);

                        int newScanPos=scanPos+(s.length()+1);

                        String token=Response.getNextToken(resp, newScanPos);

                        // more data after the keyword: let the subclass analyze it
                        if (newScanPos+token.length()<resp.length()){
                            analyzeFurther(resp.substring(scanPos), l);
                        }
                        else{
	                        l.putInt(token,val);
                        }
                    }
                    catch(NumberFormatException nfe){
                        //The scan position
                        if (scanPos>resp.length()){
                            scanPos=resp.length();
                        }

                        // Non-numeric data, such as a capability list, reaches analyzeFurther
                        // without the leading "* ".
                        analyzeFurther(resp.substring(scanPos),l);
                    }
                }
            }//end if s!=null for "*"
        }//end if for "*"
        else {
            if (s!=null && s.equals("+")){
                if (scanPos>resp.length()){
                    scanPos=resp.length();
                }
                analyzeCommandContinuation(resp.substring(scanPos),l);
            }
            else{
	            // getCmdTag returns null in this class, so only subclasses that supply a tag get
	            // lines flagged as tagged.
	            if (s.equals(getCmdTag())){
	                l.putInt("IsTaggedResponse",1);
                }

                s=Response.getNextToken(resp, scanPos);

                if (s!=null){
	                if (s.equals(OK)|| s.equals(BAD)||s.equals(NO)){
	                    l.putString("Condition", s);
	                    scanPos+=s.length()+1;
	                    scanResponseCodeAndReadableText(resp, scanPos, l);
	                }
                }
            }
        }

        return l;
    }

    public String getCmdTag(){
        return null;
    }

    protected void analyzeFurther(String resp,AList l){
        }

    protected void analyzeCommandContinuation(String resp,AList l){
        }

    public String getReasonForFailure(){
        // The base version only distinguishes success (null) from failure (an empty string).
        if (mResultType==rOK){
            return null;
        }
        else{
	        return "";
        }
    }

    protected static  String getReasonForFailure(Vector v){
	    // Lines are checked in order. On the tagged line, NO or BAD returns its readable text, and
	    // any other condition returns null at once. An untagged BYE with text returns that text,
	    // so a BYE earlier than the tagged line wins. The method returns null when nothing
	    // matches.
	    for (Iterator it=v.iterator();it.hasNext();){

		    AList l=(AList)it.next();

		    if (l.getType("IsTaggedResponse")==3){

			    if (l.getType("Condition")==5){
				    String s=l.getString("Condition");
				    if (s.equals(NO)||s.equals(BAD)){
					    if (l.getType("Readable-Text")==5) {
						    return l.getString("Readable-Text");
					    }
				    }
				    else{
	                    return null;
                    }
			    }
		    }
		    else{
			    if (l.getType("Condition")==5){
				    String s=l.getString("Condition");
				    if (s.equals(BYE)) {
					    if (l.getType("Readable-Text")==5) {
						    return l.getString("Readable-Text");
					    }
				    }
			    }
		    }
	    }

		return null;
    }
}
