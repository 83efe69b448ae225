package st.ata.mc.exim;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.eu.EudoraDatastoreReaderFactory;
import st.ata.mc.exim.ics.ICSDatastoreReaderFactory;
import st.ata.mc.exim.mbox.MboxDatastoreReaderFactory;
import st.ata.mc.exim.ns.Netscape4xContactsDatastoreReaderFactory;
import st.ata.mc.exim.ns.NetscapeDatastoreReaderFactory;
import st.ata.mc.exim.olex.OutlookExpressDatastoreReaderFactory;
import st.ata.mc.exim.outlook.OutlookDatastoreReaderFactory;
import st.ata.mc.exim.vcf.VCFDatastoreReaderFactory;
import st.ata.util.AList;
import st.ata.util.X;

public class DatastoreReaderManager
{
	/**
	 * Maps a reader name to its factory. The map is synchronized because addReader is public and
	 * may run outside the static block.
	 */
	private static final Map mReaders = Collections.synchronizedMap(new HashMap());

	static {
		addReader("eudora", new EudoraDatastoreReaderFactory());
		addReader("mbox", new MboxDatastoreReaderFactory());
		addReader("netscape", new NetscapeDatastoreReaderFactory());
		addReader("outlookexpress", new OutlookExpressDatastoreReaderFactory());
		addReader("outlook", new OutlookDatastoreReaderFactory());
		addReader("vcf", new VCFDatastoreReaderFactory());
		addReader("netscape4x", new Netscape4xContactsDatastoreReaderFactory());
		addReader("ics", new ICSDatastoreReaderFactory());
	}

	/**
	 * A second factory registered under an existing name replaces the first.
	 */
	public static void addReader( String name, DatastoreReaderFactory reader )
	{
		mReaders.put(name, reader);
	}

	public static String[] getNames( )
	{
		X.noimpl();
		return new String[0];
	}

	public static boolean exists( String name )
	{
		return mReaders.get(name) != null;
	}

	/**
	 * An unknown name throws the unchecked NoSuchElementException, not FatalReaderException. Call
	 * exists first to avoid it.
	 */
	public static DatastoreReader create( String name, AList params, OpNotifier coordinator )
		throws DatastoreReader.FatalReaderException
	{
		DatastoreReaderFactory drFactory = (DatastoreReaderFactory) mReaders.get(name);
		if (drFactory == null) {
			throw new NoSuchElementException(name);
		}

		return drFactory.create(params, coordinator);
	}
}
