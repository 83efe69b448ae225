/*
 * Sends protocol trace messages to a file: the constructor attaches a size-rotated FileHandler
 * with ProtocolTraceFormatter to the logger named by protocol, and logProtocolTracing writes each
 * message whatever that logger's configured level is.
 */
package st.ata.mc.exim;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.applimpl.ApplicationImpl;
import st.ata.mc.error.FileOpenException;

public class ProtocolTracer {

	private final Logger TRACE_LOGGER;
	private int LIMIT = 2000000;
	private int COUNT = 3;
	
	public ProtocolTracer(String protocol, String logger)
	{
		TRACE_LOGGER = Logger.getLogger(protocol);	
		
		// add protocol trace file handler
		try {
			String logFileName = ApplicationImpl.getProtocolTraceFileName(logger);
			// Up to LIMIT bytes per file, rotating over COUNT files, appending to an existing
			// file.
			FileHandler fh = new FileHandler(logFileName,LIMIT,COUNT,true);
			fh.setFormatter(new ProtocolTraceFormatter());
			TRACE_LOGGER.addHandler(fh);
		} catch (IOException e) {
			throw new FileOpenException(0, e);
		}		
	}
	
	public void logProtocolTracing(String message)
	{
		Level prevLevel = TRACE_LOGGER.getLevel();
		// Raising the level to ALL first lets the message pass the logger's level check; the
		// previous level, possibly null for inherited, is restored afterwards.
		TRACE_LOGGER.setLevel(Level.ALL);
		TRACE_LOGGER.log(TRACE_LOGGER.getLevel(), message);
		TRACE_LOGGER.setLevel(prevLevel);
	}

}
