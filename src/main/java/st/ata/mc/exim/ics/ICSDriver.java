/*
 * Registers an ICSDriver with ExIm under the name "ics" when this class is initialized; its
 * exporters are ICSExporter instances that write events to an iCalendar file.
 */
package st.ata.mc.exim.ics;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.util.AList;
import st.ata.util.AListIterator;

public class ICSDriver extends ExImDriver {

	static {
		ExIm.registerDriver( new ICSDriver() );
	}

	public Exporter createExporter( AList accnt, AListIterator batch, 
														 ProtocolProgressListener p) {
		return new ICSExporter( accnt, batch, p );
	}

	public String getName() {
		return "ics";
	}

}
