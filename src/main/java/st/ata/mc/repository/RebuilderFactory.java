package st.ata.mc.repository;

import java.io.File;

import st.ata.mc.appl.ProtocolProgressListener;

/**
 * Makes the rebuilders of a store's resource managers. {@code rep} is the store, {@code rDir}
 * the folder the rebuild keeps its log and backups in.
 */
public interface RebuilderFactory {
    /**
     * Rebuild casts the result to TagStore, so it must be one.
     */
    public Rebuilder getTagRebuilder(File rep, File rDir, ProtocolProgressListener ppl);

    /** The document rebuilder, which reads each document's tags from {@code tags}. */
    public DocumentManagerRebuilder getDocumentRebuilder(File rep, File rDir, TagStore tags, ProtocolProgressListener ppl);

    /**
     * Only the store folder is given.
     */
    public Rebuilder getSummaryRebuilder(File rep);

    public Rebuilder getIndexRebuilder(File rep);

    public Rebuilder getAddressRebuilder(File rep);
}
