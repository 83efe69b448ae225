package st.ata.mc.exim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import st.ata.mc.exim.eu.EudoraUtils;
import st.ata.util.AList;

/**
 * Base of importers that write each document they make (a header block, a blank line and the
 * body) to getOutputStream and then queue it with its properties; the documents come out of
 * nextAList with their bytes under "data" and their length under "size".
 */
public abstract class ImporterBase implements Importer
{
	protected static final byte[] CRLF = "\r\n".getBytes();

	private final AList mParams;
	private final LinkedList mDocs = new LinkedList();
	private ByteArrayOutputStream mDoc;
	private boolean mCancelled;

	protected ImporterBase(AList params)
	{
		mParams = params;
	}

	public AList[] getParameters()
	{
		// This is the single parameter set given at construction, and it may be null.
		return new AList[] { mParams };
	}

	/** A sink for the next document. */
	protected OutputStream getOutputStream() throws IOException
	{
		// Each call starts a new buffer, and addToQueue takes only the one made last. A document
		// must be queued before the next stream is asked for.
		mDoc = new ByteArrayOutputStream();
		return mDoc;
	}

	/** Queues the document written last, with these properties. */
	protected synchronized void addToQueue(AList docProps)
	{
		// getOutputStream must have been called first, since mDoc is null before that.
		byte[] doc = mDoc.toByteArray();
		docProps.putInputStream("data", new ByteArrayInputStream(doc));
		docProps.putInt("size", doc.length);
		mDocs.add(docProps);
	}

	/** No document follows; when cancelled, those not taken yet are dropped. */
	protected synchronized void close(boolean cancelled)
	{
		// Only a cancel drops the queue; a normal close leaves the queued documents to be taken.
		if (cancelled) {
			mDocs.clear();
		}
	}

	public synchronized boolean hasNext()
	{
		// After cancel nothing more is handed out, though the queue itself is kept.
		return !mCancelled && !mDocs.isEmpty();
	}

	public synchronized AList nextAList()
	{
		// Throws NoSuchElementException on an empty queue, so check hasNext first.
		return (AList) mDocs.removeFirst();
	}

	public synchronized void cancel()
	{
		mCancelled = true;
	}

	/** The documents are made when the importer is built. */
	public void run()
	{
	}

	/** Writes an ASCII header line. */
	protected static void writeHeader(OutputStream out, String name, String value) throws IOException
	{
		out.write((name + ": " + value).getBytes("US-ASCII"));
		out.write(CRLF);
	}

	/** Writes a header line whose value is free text, encoded when it is not ASCII. */
	protected static void writeHeader2(OutputStream out, String name, String value) throws IOException
	{
		EudoraUtils.writeHeader(out, name, value);
	}
}
