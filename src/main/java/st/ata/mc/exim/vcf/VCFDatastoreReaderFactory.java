/*
 * Builds a VCF reader from the string array stored under "vcf-filenames" in the parameter list,
 * and passes the notifier through unchanged.
 */
package st.ata.mc.exim.vcf;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

public class VCFDatastoreReaderFactory implements DatastoreReaderFactory {
    public DatastoreReader create(AList params, OpNotifier coordinator) {
        String[] vcards = params.getStringArray("vcf-filenames");

        return new VCFDatastoreReader(vcards, coordinator);
    }
}
