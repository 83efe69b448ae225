package st.ata.util;

import java.io.File;
import java.io.FilenameFilter;

/** 
 * Static utility methods related to files.
 */
public class FileUtil {

    /**
     * See delete(String, FilenameFilter, boolean, boolean)
     */
    public static final void delete(String dir, FilenameFilter filter, boolean delDir) {
	delete(dir, filter, delDir, true);
    }

    /**
     * Delete the 'dir' directory, and all files in that directory that match
     * the filename filter. If delDir is false, then the 'dir' directory will
     * not be deleted, even if after this method has been called, it is empty.
     * If throwOnFail is true, every call to File.delete is checked to have
     * succeeded.  If 'filter' is null, then all files are deleted.
     */
    public static final void delete(String dir, FilenameFilter filter,
				    boolean delDir, boolean throwOnFail) {
	File f = new File(dir);
	boolean deleteOkay;
	String emsg = "Cannot delete ";
	// A plain file or a missing path is deleted directly, and the filter and delDir are ignored.
	if (!f.isDirectory()) {
	    deleteOkay = f.delete();
	    if (throwOnFail) {
		X.check(deleteOkay, emsg+f.getName());
	    }
	    return;
	}
	// The filter applies only at this level. Subdirectories are emptied completely before they are
	// removed.
	File[] list = filter!=null ? f.listFiles(filter) : f.listFiles();
	for (int i=0; i<list.length; i++) {
	    if (!list[i].isDirectory()) {
		deleteOkay = list[i].delete();
		if (throwOnFail) {
		    X.check(deleteOkay, emsg+list[i].getName());	
		}
	    } else {
		// The recursion passes a null filter, delDir false and, through the 3-arg overload,
		// throwOnFail true. The directory is deleted on the next line, which needs it empty.
		delete(list[i].getAbsolutePath(), null, false);
		deleteOkay = list[i].delete();
		if (throwOnFail) {
		    X.check(deleteOkay, emsg+list[i].getName());
		}
	    }
	}
	if (delDir) {
	    deleteOkay = f.delete();
	    if (throwOnFail) {
		X.check(deleteOkay, emsg+f.getName());
	    }
	}
    }
}

// eof
