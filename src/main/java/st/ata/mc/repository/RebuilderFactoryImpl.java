/*
 * Supplies the store's rebuilders, each obtained from the static getRebuilder of the matching
 * manager class.
 */
package st.ata.mc.repository;

import java.io.File;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.documentmgr.DocumentManagerImpl;
import st.ata.mc.indexmgr.IndexManagerImpl;
import st.ata.mc.summarymgr.SummaryManagerImpl;
import st.ata.mc.tagmgr.TagManagerImpl;

/**
 * The rebuilders of the store's own resource managers.
 */
public class RebuilderFactoryImpl implements RebuilderFactory {

    public Rebuilder getTagRebuilder(File rep, File rDir, ProtocolProgressListener ppl) {
        return TagManagerImpl.getRebuilder(rep, rDir, ppl);
    }

    public DocumentManagerRebuilder getDocumentRebuilder(File rep, File rDir, TagStore tags, ProtocolProgressListener ppl) {
        // The tag store is passed through so the document rebuilder can read each document's tags
        // from it.
        return DocumentManagerImpl.getRebuilder(rep, rDir, tags, ppl);
    }

    public Rebuilder getSummaryRebuilder(File rep) {
        return SummaryManagerImpl.getRebuilder();
    }

    public Rebuilder getIndexRebuilder(File rep) {
        return IndexManagerImpl.getRebuilder(rep, null);
    }

    public Rebuilder getAddressRebuilder(File rep) {
        return AddressManagerImpl.getRebuilder(rep);
    }
}
