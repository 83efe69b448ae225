/*
 * Shares one native spam checker across the process through a lazily created singleton whose state
 * lives in static fields. getInstance creates the instance and, when needed, a new SpamFu. It runs
 * initialization at most once until close resets the flags, and initialization turns native load
 * failures into SpamFuException. learn and isSpamAndRewrite feed a message to the checker in a
 * fixed order. On a false or null native result they clear the loaded flag, log and throw; callers
 * can read that flag through isLoaded.
 */
package st.ata.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.applimpl.ApplicationImpl;

public class SpamFuAdapter 
{
    private static SpamFuAdapter instance = null;
	private static SpamFu spamfu = null;
	/**
	 * Whether the checker is usable; cleared on errors and readable without an instance through
	 * isLoaded.
	 */
	private static boolean spamfuLoaded;
	/**
	 * Whether initialization has been attempted; only close sets it back to false.
	 */
	private static boolean spamfuInit;
	private static final Logger LOGGER = Logger.getLogger(SpamFuAdapter.class.getName());
	
	private SpamFuAdapter() {
	      spamfu = new SpamFu();
	      spamfuLoaded = false;
		  spamfuInit = false;
	}
	
	private static void initSpamfu() throws SpamFuException {
      String log = ApplicationImpl.getProtocolTraceFileName("spamfu");
      // Marked before trying, so a throwing init still counts as attempted and later getInstance
      // calls return the instance without retrying.
      spamfuInit = true;
      try {
		  spamfuLoaded = spamfu.init();
		  // Logging is set up only on a native object that was created, and its result becomes the
		  // loaded flag.
		  if ( spamfuLoaded )
			  spamfuLoaded = spamfu.initLogging(log, 0);
	  } catch (UnsatisfiedLinkError ule) {
	      LOGGER.log(Level.SEVERE, "Error: old jspamfu.dll or spamfu.dll; try " 
				+ "reinstall. Spam check is disabled. ");
	      // set spam check as not loaded
		  spamfuLoaded = false;
		  throw new SpamFuException("OldDlls");
	  }
  
	  if (!spamfuLoaded) { 
	      throw new SpamFuException("NotLoaded");			 
	  }
	}
	
	// -----------------------------------------------------------
	// Public Methods
	// -----------------------------------------------------------
	/**
	* getInstance; gets Singleton instance.
	*/
	public static synchronized SpamFuAdapter getInstance() throws SpamFuException {
		if (instance == null)
			instance = new SpamFuAdapter();
		// After close has nulled the checker, a new one is created here; close also cleared
		// spamfuInit, so it is initialized again below.
		if (spamfu == null)
			spamfu = new SpamFu();
		if (spamfuInit == false)
			initSpamfu();
		return instance;
	}
	
	/**
	* learn
	*/
	public synchronized String learn(String message, String spamorham) 
	                                                   throws SpamFuException {
	  // learn is called only after the message has been set successfully.
	  boolean check1 = spamfu.setMessage(message);
	  if (check1) {
		String retValue = spamfu.learn(spamorham);
		if (retValue != null)
		  return retValue;
	  }
	  LOGGER.log(Level.SEVERE, "Error: Unexpected error in" + 
	   "SpamFu.dll in learn. Spam check is disabled.");
      spamfuLoaded = false;
      throw new SpamFuException("PerlErrorLearn");
	}
		
	/**
	* isSpamAndRewrite
	*/
	public synchronized String isSpamAndRewrite(String message, String head) 
		                                                  throws SpamFuException {
	  boolean check1 = spamfu.setMessage(message);
	  if (check1) {
		// The verdict is checked only for null; the value returned to the caller is the rewritten
		// header from rewriteMail.
		String check2 = spamfu.isSpam();
		if (check2 != null) {
		    String retValue = spamfu.rewriteMail(head);
			if (retValue != null)
				return retValue;		
		}
	  }
	  LOGGER.log(Level.SEVERE, "Error: Unexpected error in" + 
	  "SpamFu.dll in rewrite. Spam check is disabled.");
      spamfuLoaded = false;
      throw new SpamFuException("PerlErrorRewrite");
	}		
	
	/**
	* close
	*/
	public synchronized void close() {
		if (spamfu == null) {
			return;
		}
		spamfu.close();
	    spamfu = null;
	    spamfuLoaded = false;
		// Resetting spamfuInit lets the next getInstance rebuild and initialize the checker.
		spamfuInit = false;
	}
	
	/**
	* resetSpamfu
	*/
	public synchronized boolean resetSpamfu() {
		boolean succ = spamfu.reset();
		if (!succ)
		  spamfuLoaded = false;
		return succ;
	}
	
	/**
	* isLoaded
	*/
	public static synchronized boolean isLoaded() {
	  return spamfuLoaded;
	}
	
	/**
	* setLoaded
	*/
	public synchronized void setLoaded(boolean arg) {
	  spamfuLoaded = arg;
	}
}
