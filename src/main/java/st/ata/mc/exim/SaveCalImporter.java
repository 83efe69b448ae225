/*
 * Turns a calendar Event taken from the "event" entry of the document list into a stored message.
 * writeDoc derives a set of headers from the event's UID, recurrence id, summary, organizer, start
 * and end, adds a Date header and fixed MIME headers, then writes the event's iCalendar text as
 * the body. The constructor writes that message to the base importer's output stream, closes the
 * stream, queues a calendar/ics entry and then closes the store. writeDoc is static and can be
 * used with any stream.
 */
package st.ata.mc.exim;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.calendar.Event;
import st.ata.mc.calendar.Organizer;
import st.ata.mc.calendar.Time;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.FPGenerator;
import st.ata.util.HashtableAList;

public class SaveCalImporter extends ImporterBase
{
	private static final Logger LOGGER = Logger.getLogger(SaveCalImporter.class.getName());
	
	// properties
	private static final String UID_PROPERTY = "UID-Bloomba-Calendar";
	private static final String RECCURENCE_PROPERTY = "Reccurence-Id-Bloomba-Calendar";
	private static final String SEQUENCE_PROPERTY = "Sequence-Bloomba-Calendar";
	private static final String SUMMARY_PROPERTY = "Summary-Bloomba-Calendar";
	private static final String ORGANIZER_PROPERTY = "Organizer-Bloomba-Calendar";
	private static final String DTSTART_PROPERTY = "Datestart-Bloomba-Calendar";
	private static final String DTEND_PROPERTY = "Dateend-Bloomba-Calendar";
	private static final String DOCSUBTYPE_PROPERTY = "Docsubtype-Bloomba-Calendar";
	private static final String DOCSUBTYPE_RECURRENCE = "recurrence";
	private static final String DOCSUBTYPE_NORMAL = "normal";
	private static final String DOCSUBTYPE_REFINEMENT = "refinement";
	private static final String SPAN_HEADER = "Span-Bloomba-Calendar";
	private static final String MULTIDAY = "multiday";
	
	public SaveCalImporter(AList doc)
	{
		super(doc);

		// The stream is closed before the entry is queued; on an IOException the error is logged
		// and rethrown as MailClientException before super.close is reached.
		try
		{
			OutputStream out = getOutputStream();
			
			Event event = (Event)doc.getObject("event");
			
			writeDoc(out, event);
		
			out.close();
		
			AList l = new HashtableAList();
			l.putString("doctype", "calendar");
			l.putString("source", "ics");

			addToQueue(l);
		}
		catch(IOException ie)
		{
			LOGGER.log(Level.SEVERE, ie.getMessage(), ie);
			throw new MailClientException(0, ie);
			
		}
			
		//close the store. no more additions to store.
		super.close(false);
	}
	
	public SaveCalImporter(AList doc,ProtocolProgressListener ppl)
	{
		super(doc);
	}
	
	public static void writeDoc(OutputStream out, Event event) throws IOException
	{
		String s = event.getUid();
		if(s != null){
			// Takes the upper 32 bits of the UID's fingerprint and negates negative results, so
			// the header holds a decimal number derived from the UID.
			int i = (int)(FPGenerator.std32.fp(s) >> 32);
			if(i < 0)i = -i;
			writeHeader2(out, UID_PROPERTY, Integer.toString(i));
		}

		// write reccurence-id
		s = event.getReccurenceID();
		if(s != null){
			writeHeader(out, RECCURENCE_PROPERTY, s);
		}
		
		// write summary
		s = event.getSummary();
		if(s != null){
			writeHeader2(out, SUMMARY_PROPERTY, s);
		}

		Organizer og = event.getOrganizer();
		if(og != null){
			writeHeader2(out, ORGANIZER_PROPERTY, og.getEmailID());
		}		
		
		Time ts = event.getDateStart();
		if(ts != null){
			writeHeader(out, DTSTART_PROPERTY, ts.toString());
		}
		
		Time te  = event.getDateEnd();
		if( te != null){
			writeHeader(out, DTEND_PROPERTY, te.toString());
		}		
		
		// if the event is not a recurrence and spans more than
		// one day, set Span header.
		if(!event.isRecurrence() && (ts != null)){
			// te may be null here, which isSameDay takes as the same day.
			if(!ts.isSameDay(te)){
				writeHeader2(out, SPAN_HEADER, MULTIDAY);
			}
		}		
		
		// write subtype header.
		writeHeader(out, DOCSUBTYPE_PROPERTY, event.isRefinement() ? DOCSUBTYPE_REFINEMENT : (event.isRecurrence() ? DOCSUBTYPE_RECURRENCE : DOCSUBTYPE_NORMAL));
			
		long docdate;
		if(event.isRecurrence()){			
			// Recurring events are dated from their start, or from now when there is none, plus
			// Integer.MAX_VALUE seconds, about 68 years later; the cast to long before multiplying
			// by 1000 keeps the product from overflowing an int.
			long l = (ts != null) ? ts.toUTCMillis() : new java.util.Date().getTime();
			// advance time by (2^31 - 1) seconds
			docdate = l + (((long)Integer.MAX_VALUE)*1000);
		}else {
			// Other events are dated at their end, e.g. a 10:00 start with a 90-minute duration
			// gives a Date of 11:30.
			docdate = event.getDateStart().toUTCMillis() + event.getDurationInMillis();
		}
		
		// Formats in the default time zone, with English names as RFC 822 has them.
		DateFormat format  = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
		
		writeHeader(out, "Date", format.format(new java.util.Date(docdate)));

		// write default headers, to ensure that
		// content-type is set to calendar
		writeDefaultHeaders(out);

		// end headers
		out.write(CRLF);
			
		// write the ics body
		Writer w = new OutputStreamWriter(out, "UTF-8");
		event.save(w);
		w.flush();
	}

	private static void writeDefaultHeaders(OutputStream out) throws IOException{
		writeHeader(out, "MIME-Version", "1.0");
		writeHeader(out, "Content-Type", "text/calendar");
	}
	
}
