/*
 * Creates, opens and checks a store's resource managers, handing each call to the static methods
 * or constructor of that manager's implementation class. The document, summary and tag managers
 * work inside the shared MasterPageFile. Their open and check calls take a pid, such as the one
 * the checker reads from the page file's named root for that manager. The index and address
 * managers are reached through the resource folder, together with a version where one is needed.
 */
package st.ata.mc.repository;

import java.io.File;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.documentmgr.DocumentManagerImpl;
import st.ata.mc.indexmgr.IndexManagerImpl;
import st.ata.mc.summarymgr.SummaryManagerImpl;
import st.ata.mc.tagmgr.TagManagerImpl;

/**
 * Creates, opens and checks the resource managers of a store.
 */
public class ResourceManagerFactoryImpl implements ResourceManagerFactory {

    public long createAddressManager(File resource) {
        return AddressManagerImpl.create(resource);
    }

    public long createDocumentManager(MasterPageFile mpf, int version) {
        return DocumentManagerImpl.create(mpf, version);
    }

    public void createIndexManager(File resource, int version) {
        IndexManagerImpl.create(resource, version);
    }

    public long createSummaryManager(MasterPageFile mpf, int version) {
        return SummaryManagerImpl.create(mpf, version);
    }

    public long createTagManager(File resource, MasterPageFile mpf, int version) {
        return TagManagerImpl.create(resource, mpf, version);
    }

    public AddressManager openAddressManager(File resource) {
        return new AddressManagerImpl(resource);
    }

    public DocumentManager openDocumentManager(File resource, MasterPageFile mpf, TransactionData td, long pid) {
        return DocumentManagerImpl.open(resource, mpf, td, pid);
    }

    public IndexManager openIndexManager(File resource, TransactionData td, TagMap tagMap, SummaryManager sm) {
        return new IndexManagerImpl(resource, tagMap);
    }

    public SummaryManager openSummaryManager(MasterPageFile mpf, long pid) {
        return SummaryManagerImpl.open(mpf, pid);
    }

    public TagManager openTagManager(File resource, long pid, MasterPageFile mpf) {
        return TagManagerImpl.open(resource, mpf, pid);
    }

    public FileManager openFileResourceManager(File dir) {
        return new FileManagerImpl(dir);
    }

    public void checkAddressManager(File resource, int version, ProtocolProgressListener ppl) {
        AddressManagerImpl.check(resource, ppl);
    }

    /**
     * The pid and page file are passed in the order DocumentManagerImpl.check expects, which
     * differs from this method's own order.
     */
    public void checkDocumentManager(File resource, long pid, MasterPageFile mpf, ProtocolProgressListener ppl) {
        DocumentManagerImpl.check(resource, mpf, pid, ppl);
    }

    public void checkIndexManager(File resource, int version, ProtocolProgressListener ppl) {
        IndexManagerImpl.check(resource, version, ppl);
    }

    public void checkSummaryManager(File resource, long pid, MasterPageFile mpf, ProtocolProgressListener ppl) {
        SummaryManagerImpl.check(resource, pid, mpf, ppl);
    }

    /**
     * An InterruptedException from the tag check passes straight through, so a cancelled check can
     * stop here.
     */
    public void checkTagManager(File resource, long pid, int version, MasterPageFile mpf, ProtocolProgressListener ppl)
        throws InterruptedException {
        // The version goes before the page file and pid, matching the order TagManagerImpl.check
        // takes.
        TagManagerImpl.check(resource, version, mpf, pid, ppl);
    }
}
