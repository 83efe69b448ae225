/*
 * Writes documents from a batch iterator as events into one iCalendar file with method "PUBLISH".
 * The constructor reads the repository, count, message count and output file name from the params.
 * run streams up to mCount documents, parses each "data" stream into an Event, writes it, and
 * reports progress as events written and file bytes. cancel may be called from another thread, and
 * run checks the volatile flag before each document. Any IOException or RuntimeException is
 * reported through failed instead of done.
 */
package st.ata.mc.exim.ics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.calendar.CalendarWriter;
import st.ata.mc.calendar.Event;
import st.ata.mc.exim.Exporter;
import st.ata.mc.repository.Repository;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.X;

/**
* Exports calendar events to an iCalendar file.
*/

public class ICSExporter implements Exporter {

	private final static Logger LOGGER = Logger.getLogger( ICSExporter.class.getName() );

	private final Repository mRep;

	private final AListIterator mDocs;
	private final ProtocolProgressListener mPPL;
	private final String mOutFile;
	private final AList mExportParams;
	private final int mCount;
	private final int mMessageCount;

	private volatile boolean mCancel;


	private final static byte CRLF[] = "\r\n".getBytes();

	ICSExporter( AList exportParams, AListIterator docs, ProtocolProgressListener l ) {
		mRep = (Repository)exportParams.getObject( "repository" );
		X.checkargs( mRep != null );

		mExportParams = exportParams;
		mDocs = docs;
		mPPL = l;
		mCancel = false;
		// When "count" is not stored with type 3, the export has no limit and mCount is
		// Integer.MAX_VALUE.
		if( exportParams.getType("count") == 3 )
			mCount = exportParams.getInt("count");
		else
			mCount = Integer.MAX_VALUE;

		// message count is included in the params
		int messageCount = exportParams.getInt("messageCount");
		// The total shown in progress is the smaller of the two, e.g. a count of 10 with a
		// messageCount of 25 gives 10.
		if( mCount < messageCount)
			mMessageCount = mCount;
		else
			mMessageCount = messageCount;

		mOutFile = mExportParams.getString( "output-filename" );
	}

	public void run() {
		File file = new File( mOutFile );
		int dc;
		CalendarWriter out = null;
		try {
			// With no documents, no output file is opened, and done is still reported.
			if( mDocs.hasNext() ) {
				out = new CalendarWriter( new FileOutputStream(file), "PUBLISH" );
				AList l;
				InputStream is;
				// Two counters are declared: messages, running from 0 to mMessageCount, and bytes,
				// with -1 as both its start and its total.
				mPPL.reportMajorStep( "Exporting "+mMessageCount+" messages", 2, 
													new String[] { "Messages", "Bytes" }, new int[] { 0, -1 }, 
													new int[] { mMessageCount, -1 } );
				mPPL.reportMinorStep( new int[] { 0, 0 } );
				for( dc=0; !mCancel && dc < mCount && mDocs.hasNext(); ++dc ) {
					l = mDocs.nextAList();
					is = l.getInputStream( "data" );
					Event event = Event.fromStream( is );
					// A document that does not parse to an event is skipped without a progress
					// report, yet still counts toward mCount because dc is incremented anyway.
					if(event!=null) {
						out.write( event );

						l.close();
						// The byte figure is the output file's current length on disk, cast to
						// int.
						mPPL.reportMinorStep( new int[] { dc+1 , (int)file.length() } );
					}
				}
			}
			// The file is closed before done() is reported, so it is whole when the export is done.
			if( out != null ) {
				out.close();
				// Setting out to null stops the finally block from closing the writer a second
				// time.
				out = null;
			}
			mPPL.done();
		}
		catch( IOException ioe ) {
			mPPL.failed( ioe.toString() );
			LOGGER.log( Level.SEVERE, "IOException in exporter thread", ioe );
		}
		catch( RuntimeException re ) {
			mPPL.failed( re.toString() );
			LOGGER.log( Level.SEVERE, "ICS exporter thread crashed", re );
		}
		finally {
			// The writer is closed on the failure paths too.
			if( out != null) {
				try {
					out.close();
				}
				catch( IOException ioe) {
					LOGGER.log( Level.SEVERE, "Unable to close output file" + mOutFile, ioe );
				}
			}
		}
	}		

	public void cancel() {
		// Only sets the flag; run stops before its next document, then still closes the file and
		// reports done.
		mCancel = true;
	}
}
