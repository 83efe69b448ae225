/*
 * Registers itself with ExIm when the class is loaded, and hands each export job under the name
 * "mbox" to a new MboxExporter.
 */
package st.ata.mc.exim.mbox;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.util.AList;
import st.ata.util.AListIterator;

/**
 * Driver for mbox file export.
 */
public class MboxDriver extends ExImDriver {
    static {
        ExIm.registerDriver(new MboxDriver());
    }

    public MboxDriver() {
    }

    /**
     * Each call builds a fresh exporter that receives the descriptor, iterator and listener as
     * given.
     */
    public Exporter createExporter(AList descriptor, AListIterator documents, ProtocolProgressListener l) {
        return new MboxExporter(descriptor, documents, l);
    }

    public String getName() {
        return "mbox";
    }
}
