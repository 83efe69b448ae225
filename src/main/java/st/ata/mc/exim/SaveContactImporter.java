package st.ata.mc.exim;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactImpl;
import st.ata.mc.contact.FieldValue;

/**
 * Writes a contact as a stored document: a header block, a blank line and the contact's vCard.
 * Besides the date and the content type, the headers hold the first value of the fields a
 * contact's summary shows: N, EMAIL, TEL, ORG, TITLE, and as TYPE the contact's kind.
 */
public class SaveContactImporter extends ImporterBase
{
	private static final String[] FIELDS = { "N", "EMAIL", "TEL", "ORG", "TITLE", ContactImpl.CONTACTTYPE };

	private SaveContactImporter()
	{
		// There are no instances; only the static writeDoc is used.
		super(null);
	}

	public static void writeDoc(OutputStream out, Contact c) throws IOException
	{
		// Locale.US keeps the day and month names in English, as mail date headers need.
		writeHeader(out, "Date", new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()));
		for (int i = 0; i < FIELDS.length; i++) {
			FieldValue[] v = c.getContactField(FIELDS[i]).getValues();
			if (v.length > 0) {
				// Index 5 is the contact kind, written under TYPE. Only the first value counts,
				// with its parts joined by ';'.
				writeHeader2(out, i < 5 ? FIELDS[i] : "TYPE", String.join(";", v[0].getValue()));
			}
		}
		writeHeader(out, "MIME-Version", "1.0");
		writeHeader(out, "Content-Type", "text/x-vcard");
		// The blank line ends the headers, and the vCard follows as the body.
		out.write(CRLF);
		c.saveAsVCF(out);
		out.flush();
	}
}
