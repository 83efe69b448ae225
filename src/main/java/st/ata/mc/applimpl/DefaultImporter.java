package st.ata.mc.applimpl;

import java.io.File;

import st.ata.mc.appl.Callback;
import st.ata.mc.appl.DocumentStore;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * Loads the bundled welcome mailboxes into a new repository.
 */
class DefaultImporter {

   /**
    * The file name is appended to the application path after a file separator.
    */
   private static String WELCOME_MBOX =
      File.separator + "welcome.mbox";

   private static String WELCOME_LIST_MBOX =
      File.separator + "welcome_mail_list.mbox";

   private static String[] WELCOME_TAGS =
		new String[] { "$status_unread" };

   private static String[] WELCOME_LIST_TAGS =
		new String[] { "$status_unread" , "$G_Bloomba-announce" };

   private static String DEFAULT_APPL_PATH = "";

   /**
    * Import the Welcome mbox and Welcome mbox mail lists
    */
   public static void importDefaultDocuments(ApplicationImpl app,
                                             String repPath)
   {
      DocumentStore store =  app.openRepository(repPath);

      try {
         // Only proceed if the application path is set
         String applicationPath = System.getProperty("st.ata.mc.applicationPath",DEFAULT_APPL_PATH);

		 // With no application path property set, nothing is imported, but the store is still
		 // closed.
		 if (applicationPath.equals(DEFAULT_APPL_PATH))
		 	return;
			
		 // Welcome mail goes to Inbox marked unread; the mailing-list mail goes to Filed with an
		 // extra group tag.
		 importToStore(app, store, "Inbox", applicationPath + WELCOME_MBOX, WELCOME_TAGS);
		 importToStore(app, store, "Filed", applicationPath + WELCOME_LIST_MBOX, WELCOME_LIST_TAGS);
      } finally {
         // Always close the store
         store.close();
      }
   }

   /**
    * Imports file at <mboxFile> to a store
    *
    * @param app used to set callback to allow import to happen
    *            and restore callback afterwards
    * @param store store to import into
    * @param rootFolder store folder to use as 'root' folder for import
    * @param mboxFile string pathname of mboxFile
    * @param tags tags to put on the imported documents
    */
   private static void importToStore(ApplicationImpl app, DocumentStore store,
                                      String rootFolder, String mboxFile, String[] tags)
   {
      // proceed if file present
      if (!new File(mboxFile).exists())
      	return;
		    
      AList importParams = new HashtableAList();
      importParams.putString("name", "mbox");
      importParams.putString("Mbox-Filename", mboxFile);
      importParams.putString("Root-Folder", rootFolder);
      importParams.putStringArray("tags", tags);

      // The application's callback is swapped for one that can wait for the import to finish, then
      // restored whatever happens.
      Appl.MyCallback cb = new Appl.MyCallback();
      Callback oldCallback = app.setCallback(cb);
      try {
         AbstractOperation op = (AbstractOperation)store.importDocuments("Mbox importer",
                                                                         importParams,
                                                                         "Mbox Import", null);
         // Blocks until the asynchronous import operation has completed.
         cb.waitUntilDone(op);

		} catch (InterruptedException e) {
        // Live without the default import
		} finally {
		  	  // Always return callback as was before...
		  	  app.setCallback(oldCallback);
	  	}
   }
}
