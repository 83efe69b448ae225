/*
 * Starts an ApplicationImpl with user.home pointed at a temporary folder, then creates and opens a
 * repository named store. tearDown closes the store before shutting the application down, then
 * restores user.home.
 */
package st.ata.mc.applimpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A started application with a new store open, for the tests of a store's jobs through the API. */
public abstract class OpenStore {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private String mHome;
    ApplicationImpl mApp;
    DocumentStoreImpl mStore;

    @Before
    public void setUp() throws Exception {
        mHome = System.getProperty("user.home");
        // Anything the application reads or writes under the home directory lands in the temporary
        // folder.
        System.setProperty("user.home", mTmp.newFolder("home").getPath());
        mApp = new ApplicationImpl();
        mApp.startup();
        mStore = open("store");
    }

    @After
    public void tearDown() {
        mStore.close();
        mApp.shutdown();
        System.setProperty("user.home", mHome);
    }

    DocumentStoreImpl open(String name) throws Exception {
        // Each name must be new, because TemporaryFolder.newFolder fails on an existing folder.
        String dir = mTmp.newFolder(name).getPath();
        mApp.createRepository(dir);
        return (DocumentStoreImpl) mApp.openRepository(dir);
    }
}
