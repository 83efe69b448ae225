/*
 * Walks a directory tree depth-first and returns one Result per entry accepted by the filter, each
 * before its own children. A stack of Finder objects holds, for each open level, the listed
 * children and the index of the next one to return. next advances the top Finder and pushes a new
 * one for any entry with a path.
 */
package st.ata.mc.exim;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Stack;

import st.ata.mc.appl.ProtocolProgressListener;

public class FolderFilenameGenerator
{
	private final Stack mStack;
	private final FilenameFilter mFolderFilter;
	private final LocalNameTranslator mTranslator;
	private final ProtocolProgressListener mPPL;

	public static class Result
	{
		/** null ==> fake folder whose name is actually in localname */
		public File path;

		/** local name containing special characters */
		public String localname;

		/** path of parent folders. */
		public String[] parentpath;

		public boolean isFileContainingMail( )
		{
			// True only for an existing regular file; a null path gives false.
			return (path != null && path.isFile() && ! path.isDirectory());
		}

		public Result( File path, String[] parentpath, String localname )
		{
			this.path = path;
			this.parentpath = parentpath;
			this.localname = localname;
		}

		public String toString( )
		{
			StringBuffer sb = new StringBuffer(60);
			sb.append("FolderFilenameGenerator.Result: ");
			sb.append(" path=");
			sb.append(path);
			sb.append(" localname=");
			sb.append(localname);
			sb.append(" parentpath=");
			for (int j = 0; j < parentpath.length; j++) {
				if (j != 0) {
					sb.append("/");
				}
				sb.append(parentpath[j]);
			}
			return sb.toString();
		}

	}

	private class Finder
	{
		public int idx = 0;
		public final Result[] children;

		public Finder( Result f )
		{
			String[] mNames = f.path.list(mFolderFilter);
			// File.list returns null when the path is not a listable directory. The problem is
			// then reported, and the entry gets no children.
			if (mNames != null) {
				String[] mypath;

				if (f.parentpath == null) {
					mypath = new String[0];
				} else {
					// A child's parentpath is its parent's parentpath plus the parent's localname.
					// Under the root, whose localname is "", folder "Inbox" gets {""} and its
					// children get {"", "Inbox"}.
					mypath = new String[1 + f.parentpath.length];
					System.arraycopy(f.parentpath, 0, mypath, 0, f.parentpath.length);
					mypath[mypath.length - 1] = f.localname;
				}

				children = new Result[mNames.length];
				for (int i = 0; i < children.length; i++) {
					File path = makeFile(f.path, mNames[i]);
					String lname = mTranslator.doIt(mNames[i]);
					children[i] = new Result(path, mypath, lname);
				}
			} else {
				// may only have screwed up on a single item, so continue
				mPPL.reportMinorProblem("Could not access " + f.path.getAbsolutePath(), new int[0]);
				children = new Result[0];
			}
		}
	}

	public FolderFilenameGenerator( File root, FilenameFilter folderFilter, LocalNameTranslator translator, ProtocolProgressListener ppl )
	{
		// The root itself is never returned, only what lies beneath it.
		if (! root.isDirectory()) {
			throw new RuntimeException("Not a directory: " + root.getAbsolutePath());
		}
		mFolderFilter = folderFilter;
		mTranslator = translator;
		mStack = new Stack();
		mPPL = ppl;

		mStack.push(new Finder(new Result(root, new String[0], "")));
	}

	public Result next( )
	{
		if (mStack.empty()) {
			return null;
		}
		Finder f = (Finder) mStack.peek();
		// An exhausted level is popped and the call retries at the parent. Once the stack is
		// empty, next returns null.
		if (f.idx == f.children.length) {
			mStack.pop();
			return next();
		}
		Result result = f.children[f.idx++];
		if (result.path != null) {
			// Each entry with a path is descended into, plain files included, before its next
			// sibling.
			mStack.push(new Finder(result));
		}

		return result;
	}

	/**
	 * Overridable hook for turning a child name into a File.
	 */
	protected File makeFile( File parent, String childName )
	{
		return new File(parent, childName);
	}

	public static interface LocalNameTranslator
	{
		/** Remove quotes and strange characters. */
		public String doIt( String input );
	}
}
