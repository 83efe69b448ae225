/*
 * Builds an ICSDatastoreReader from the "vcal-filenames" string array in the params, passing the
 * stop callback through unchanged.
 */
package st.ata.mc.exim.ics;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

public class ICSDatastoreReaderFactory implements DatastoreReaderFactory {
        public DatastoreReader create( AList params, OpNotifier stopCb ) {
                String vcals[] = params.getStringArray("vcal-filenames");
                return new ICSDatastoreReader( vcals, stopCb );
        }
}
