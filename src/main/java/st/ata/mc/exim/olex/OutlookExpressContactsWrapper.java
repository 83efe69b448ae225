package st.ata.mc.exim.olex;

import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;

/**
 * Provides access to contacts found within Outlook Express.
 */
public class OutlookExpressContactsWrapper {
    
	static {
		// The native methods below fail unless this library is loaded before the first instance is
		// built.
		System.loadLibrary("mcwab");
	}
    
    public OutlookExpressContactsWrapper(AList buf, 
    								 ProtocolProgressListener notifier,
    								 Logger logger) {
    	// Sets mPointer on the native side; isValid reads it right after construction.
    	init(buf, notifier, logger);
    }
    
    /**
     * Initializes this native wrapper.
     */
    private native void init(AList buf, ProtocolProgressListener notifier, Logger logger);

    /**
     * @param buf already initialized and will be filled with the data of
     * 		the next contact.
     * @return -1 when there are no more contacts.
     */
    public native int nextDoc(AList buf);

    /**
     * Releases the native resources.
     */
    public native void done();

    /**
     * Sometimes the contact provider is not available.
     *
     * @return <code>true</code> if the provider was available, <code>false</code>
     * 		otherwise.
     */
    public boolean isValid() {
    	// A zero pointer means init found no contact provider, and nextDoc and done should not be
    	// relied on.
    	return mPointer != 0;
    }
    
    /**
     * Written only by native code; zero until init succeeds.
     */
    long mPointer;
}
