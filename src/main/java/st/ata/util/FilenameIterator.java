package st.ata.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;

/**
 * This implements Iterator for an array of filenames or a text file of filnames.
 * For text files, the text file has one filename per line; empty lines and
 * lines starting with '#' are skipped.
 */
public class FilenameIterator implements Iterator {
    private Iterator mIter;

    public FilenameIterator(String[] names, int start, int count) {
	X.checkargs(start >= 0);
	X.checkargs(count >= 0);
	// The window must lie inside names. For length 5, start 3 with count 2 is the last full
	// window, and count 0 gives an empty iterator.
	X.checkargs(start+count <= names.length);
	mIter = new Filenames(names, start, count);
    }

    public FilenameIterator(String listFilename) 
	throws IOException {
	// The first listed name is read here already, so hasNext() is valid before the first next().
	mIter = new FileList(listFilename);
    }

    /**
     * Both sources yield Strings, so the cast holds for either.
     */
    public String nextFilename() {
	return (String)mIter.next();
    }

    public boolean hasNext() {
	return mIter.hasNext();
    }

    public Object next() {
	return mIter.next();
    }

    public void remove() {
	mIter.remove();
    }

    /**
     * Only the file-backed source holds a reader. The array source needs no close.
     */
    public void close() {
	if (mIter instanceof FileList)
	    ((FileList)mIter).close();
    }


    private class Filenames implements Iterator {
	String[] mNames;
	int mCur;
	int mLast;

	public Filenames(String[] names, int start, int count) {
	    mNames = names;
	    mCur = start;
	    mLast = start+count;
	}

	public boolean hasNext() {
	    return mCur < mLast;
	}

	public Object next() {
	    if (mCur < mLast) {
		return mNames[mCur++];
	    }
	    throw new NoSuchElementException();
	}

	public void remove() { throw new UnsupportedOperationException(); }
    }


    private class FileList implements Iterator {
	private BufferedReader mIn;
	private String mNext;

	public FileList(String filename) {
	    try {
		mIn = new BufferedReader(new FileReader(filename));
	    } catch (FileNotFoundException e) {
		new FileOpenException(0, e, filename);
	    }

	    mNext = nextLine();
	}

	public String nextLine() {
	    String result = null;
	    do {
		try {
		    result = mIn.readLine();
		} catch (IOException e) {
		    new FileReadException(0, e);
		}
	    } while (result!=null && (result.length()==0 || result.charAt(0) == '#'));
	    return result;
	}

	public boolean hasNext() {
	    return (mNext!=null);
	}

	public Object next() {
	    String result = mNext;
	    // Reads one line ahead: the value returned was read on the previous call, so hasNext() is
	    // just a null check.
	    mNext = nextLine();
	    return result;
	}

	public void remove() {
	    throw new UnsupportedOperationException();
	}

	public void close() {
	    try {
		mIn.close();
	    } catch (IOException e) {
		new FileCloseException(0, e);
	    }
	}
    }

}

// eof
