package st.ata.mc.applimpl;

import st.ata.mc.appl.Document;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * Document backed by an AList.
 */
class DocumentImpl implements Document {
  // Prevent instances from being constructed by default
  private DocumentImpl()
  {}

  private void initializeWithAList(AList al) {
  	  // Does nothing for the moment
  }
  
  private static String ATTACHMENT = "AttachmentInfo";

  private static String HEADERNAMES = "Header-Names";

  private static String HEADERVALUES = "Header-Values";

  private static String MEDIATYPE = "Media-Type";

  private static String MEDIASUBTYPE = "Media-Subtype";

  /**
   * All document state lives in this AList.
   */
  private AList mDoc = new HashtableAList();

  private boolean mIsTopLevel = false;
}
