package st.ata.mc.exim;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One protocol trace line: the time, then the message.
 */
public class ProtocolTraceFormatter extends Formatter
{
	public String format(LogRecord record)
	{
		// Date's default form in the local time zone, and formatMessage fills in the record's
		// parameters.
		return new Date(record.getMillis()) + " " + formatMessage(record) + System.lineSeparator();
	}
}
