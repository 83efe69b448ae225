/*
 * Supplies the "vcf" export driver, which hands each export request to a new VCFExporter built
 * from the account list, document iterator and progress listener.
 */
package st.ata.mc.exim.vcf;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.util.AList;
import st.ata.util.AListIterator;

/**
 * Driver for VCF files export.
 * 
 */
public class VCFDriver extends ExImDriver {
    static {
        // Registration runs in the static initializer, so loading this class is enough to make the
        // driver known to ExIm.
        ExIm.registerDriver(new VCFDriver());
    }

    public VCFDriver() {
    }

    public Exporter createExporter(AList accnt, AListIterator documents, ProtocolProgressListener l) {
        return new VCFExporter(accnt, documents, l);
    }

    public String getName() {
        return "vcf";
    }
}
