package st.ata.mc.calendar;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * <p>Writes events as an iCalendar document in UTF-8.</p> 
 */
 public class CalendarWriter {

    private final Writer mWriter;

		
    /**
     * iCalendar lines end in CRLF. The comma in PRODID is escaped as "\," following iCalendar TEXT
     * escaping.
     */
    private static final String HEAD 
        = "BEGIN:VCALENDAR\r\n" +
            "VERSION:2.0\r\n" +
            "PRODID:-//Sample Soft\\, Ltd.//Mailer 2.0//EN\r\n";
        
    private static final String TAIL
        = "END:VCALENDAR\r\n";

	 /**
	 * Creates a CalendarWriter that writes to an existing OuputStream. 
	 */
	public CalendarWriter(OutputStream out, String method) throws IOException {
	    mWriter = new OutputStreamWriter(out, "UTF-8");
	    mWriter.write(HEAD);
	    // METHOD has to come before any VEVENT written by write(), so it is emitted here, right
	    // after the header.
	    if (method != null) {
	        mWriter.write("METHOD:");
	        mWriter.write(method);
	        mWriter.write("\r\n");
	    }
	}

	/**
	 * Writes END:VCALENDAR and closes the underlying stream. Nothing may be written after this.
	 */
	public void close() throws IOException {
		mWriter.write(TAIL);
		mWriter.close();
	}
	
	/** Writes a VEVENT. */
	public void write(Event e) 
		throws IOException {	
		e.save(mWriter);
	} 
	
 }
