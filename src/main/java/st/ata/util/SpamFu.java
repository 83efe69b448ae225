/*
 * Wraps a native spam checker behind Java methods. The static block links the native library once
 * per class load and records the outcome in jLinked. init then creates one native object and keeps
 * its handle in comObjPtr. Every other method forwards that handle and its arguments to the
 * matching native call, so init must succeed before them, and close ends the object's use.
 */
package st.ata.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SpamFu
{
    /**
     * Handle of the native object; zero means none was created or it has been destroyed.
     */
    private long comObjPtr = 0;    
    private static final Logger LOGGER = Logger.getLogger(SpamFu.class.getName());    
    private static boolean jLinked = false;
    
    static{
        try{
            System.loadLibrary("jspamfu");
            LOGGER.info(" Successfully linked the jspamfu.dll.");
            // Read by init; while false, no native object is ever created.
            jLinked = true;
        }catch( UnsatisfiedLinkError e ){
            LOGGER.log(Level.SEVERE, "Could not link jspamfu.dll. No Spam checking would be done.");
            jLinked = false;            
        }
    }
    
    /* communicate directly with spamfu */
    private native long   createObjectNative();
    private native void   destroyObjectNative( long objPtr );
    private native String simpleCheckNative(long objPtr, String message);    
    private native String isSpamNative(long objPtr);
    private native boolean setMessageNative(long objPtr, String message);    
    private native String rewriteMailNative(long objPtr, String head);
    private native String learnNative(long objPtr, String spamOrHam);
    private native boolean resetNative(long objPtr);
    private native boolean initLoggingNative(long objPtr, String logfile, int level, 
                                             long funcptr);
    

    /**
     * method use for initialization
     *
     * @return true if the native object is available
     */
    public boolean init() {
        if (!jLinked)
            return false;
                
        // An existing handle is reused, so repeated init calls create only one native object.
        if ( comObjPtr==0 ) {
            comObjPtr = createObjectNative();
            // A zero handle means creation failed; the field stays zero, so a later init tries
            // again.
            if (comObjPtr == 0){
                LOGGER.log(Level.SEVERE, " Failure in loading spamfu.dll com object.");
                return false;
            }else{
                LOGGER.info(" Successfully loaded spamfu.dll com object. ");
            }
        }       
        return true;
    }

    /**
     * Method use to close any resource
     *
     */
    public void close(){
        if ( comObjPtr!=0 ) {
            destroyObjectNative(comObjPtr);
            // Zeroing the handle makes a second close do nothing and lets init create a fresh
            // object.
            comObjPtr=0;
        }       
    }
    
    public String simpleCheck(String message){
        return simpleCheckNative( comObjPtr, message );            
    }
    
    public String isSpam() {
        return isSpamNative( comObjPtr );
    }
    
    public boolean setMessage(String message) {
        return setMessageNative( comObjPtr, message );
    }
    
    public String rewriteMail(String head) {
        return rewriteMailNative( comObjPtr, head );
    }
    
    public String learn(String spamOrHam) {
        return learnNative( comObjPtr, spamOrHam );
    }
    
    public boolean reset() {
        return resetNative( comObjPtr );
    }
    
    public boolean initLogging(String logfile, int argLvl) {
	// System properties take precedence: the log function pointer defaults to zero, and a set
	// level property replaces argLvl, e.g. a level property of 3 gives level 3 even when argLvl is
	// 0.
	long funcptr = Long.getLong("st.ata.util.logFunctionPtr", 0).longValue();
        int level = Integer.getInteger("st.ata.util.spamfu.logLevel", argLvl).intValue();
		
        return initLoggingNative( comObjPtr, logfile, level, funcptr );
    }
}
