/*
 * Walks a directory tree depth-first and returns its files one per next() call. After each call,
 * getRelativePath gives that file's slash-separated path relative to the root. A stack holds one
 * Directory cursor per open level, and entries that pass the filter are visited in sorted name
 * order. A subdirectory is pushed and fully walked before its later siblings. Directory path
 * segments lose the folder-info suffix, so with suffix ".sbd" a file Sub under Inbox.sbd is
 * reported as "Inbox/Sub". next() returns null once the stack is empty.
 */
package st.ata.mc.exim;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Stack;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;

public class MboxFilenameGenerator {
	/** Cached class object for the .class construct. */
	static Class mMboxFilenameGeneratorClass;
	private static final Logger LOGGER = Logger.getLogger(
			(mMboxFilenameGeneratorClass==null?
				(mMboxFilenameGeneratorClass=classForName("st.ata.mc.exim.MboxFilenameGenerator")):
					mMboxFilenameGeneratorClass).getName());

	/**
	 * The top is the directory being read now; the root enters with relative path "".
	 */
	private final Stack mStack = new Stack();
	private String mRelativePath;
	private final FilenameFilter mFolderFilenameFilter;
	private final String mFolderInfoSuffix;
	private final ProtocolProgressListener mPPL;

	public MboxFilenameGenerator(File root, String folderInfoSuffix, FilenameFilter folderFilenameFilter, ProtocolProgressListener ppl) {
		this.mFolderFilenameFilter = folderFilenameFilter;
		this.mFolderInfoSuffix = folderInfoSuffix;
		this.mPPL = ppl;
		mStack.push(new Directory(root, ""));
	}

	public File next() {
		while (true) {
			if (mStack.empty()) {
				mRelativePath = null;
				return null;
			}

			Directory d = (Directory) mStack.peek();
			File n = d.next();
			if (n == null) {
				mStack.pop();

				// Boolean.getBoolean is true only when this system property is set to "true", and
				// it is read again each time a directory runs out.
				boolean doEU = Boolean.getBoolean("mboxf.eux");
                // check to see if folder is totally empty.

                if (doEU && d.getTotalContainedFiles()==0) {
    				// When an exhausted directory had no filtered entries at all, the directory
    				// itself is returned under its suffix-free path.
    				mRelativePath = d.mSelfPathNoSuffix;
    				return d.mSelf;
                }
				continue;
			}
			if (!n.isDirectory()) {
				// getRelativePath uses mCur-1, which points at the name d.next() has just
				// returned.
				mRelativePath = d.getRelativePath(); // needs to be invoked after next()

				return n;
			}

			mStack.push(new Directory(n, d.getRelativePath()));
		}
	}

	public String getFolderInfoSuffix() {
		return mFolderInfoSuffix;
	}

	public FilenameFilter getFolderFilenameFilter() {
		return mFolderFilenameFilter;
	}

	public String getRelativePath() {
		return mRelativePath;
	}

	private class Directory {
		private final File mSelf;
		private final String mSelfPathNoSuffix;
		private final String[] mNames;
		private int mCur;

		public Directory(File f, String selfPath) {
			mSelf = f;
			if (selfPath.endsWith(getFolderInfoSuffix())) {
				mSelfPathNoSuffix = selfPath.substring(0, selfPath.length() - getFolderInfoSuffix().length());
			} else {
				mSelfPathNoSuffix = selfPath;
			}

			String[] mNamesTmp = f.list(MboxFilenameGenerator.this.mFolderFilenameFilter);
			// File.list gives null for a directory that cannot be read; it is reported and given
			// no names, so it yields nothing and counts as empty.
			if (mNamesTmp == null) {
				LOGGER.info("Skipped during import, could not access " + f.getAbsolutePath());
				mNames = new String[] {};
				mPPL.reportMinorProblem("Could not access file " + f.getAbsolutePath(), new int[] {});
				return;
			}
			Arrays.sort(mNamesTmp);
			mNames = mNamesTmp;
			mCur = 0;
		}

		public File next() {
			return (this.mNames != null && this.mCur < this.mNames.length)? new File(mSelf, this.mNames[this.mCur++]): null;
		}

		public String getRelativePath() {
			return mSelfPathNoSuffix.length() > 0?
				(mSelfPathNoSuffix + "/" + mNames[mCur-1]):
					mNames[mCur-1];
		}


		public int getTotalContainedFiles() {
			if (this.mNames == null)
				return 0;
			else
				return this.mNames.length;
		}
	}

	/** Implements the behavior of the .class construct. */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
