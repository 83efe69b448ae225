package st.ata.mc.exim.outlook;

import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;

/**
 * Java glue for the native MAPI implementation.
 */
class MapiImplWrapper {

  /**
   * Holds the native-side state between init, nextDoc and done; volatile so that cancel from
   * another thread sees it.
   */
  private volatile long mPointer;

  /**
   * Initialize the MAPI entities.
   */
  native int init(AList options, ProtocolProgressListener listener, Logger logger);

  /**
   * Read the next item into options.
   */
  native int nextDoc(AList options);

  /**
   * Cancel the running operation.
   */
  native void cancel();

  /**
   * Done with the MAPI entities.
   */
  native void done();
}
