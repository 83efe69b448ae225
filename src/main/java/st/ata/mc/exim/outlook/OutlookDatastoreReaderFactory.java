/*
 * Pairs each new Outlook reader with its own freshly made native MAPI glue object.
 */
package st.ata.mc.exim.outlook;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

/**
 * Factory to create a new OutlookDatastoreReader
 */
public class OutlookDatastoreReaderFactory implements DatastoreReaderFactory {

  public DatastoreReader create(AList params, OpNotifier coordinator) {
    // A new wrapper per call, so readers never share native state.
    MapiImplWrapper implGlue = new MapiImplWrapper();
    return new OutlookDatastoreReader(params, implGlue, coordinator);
  }
}
