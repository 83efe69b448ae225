/*
 * Export driver base: it names its format, and ExIm keys its driver table by getName.
 */
package st.ata.mc.exim;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;
import st.ata.util.AListIterator;

public abstract class ExImDriver
{
	public abstract Exporter createExporter(AList descriptor,
								   AListIterator items,
								   ProtocolProgressListener l);
	public abstract String getName();
}
