/*
 * Registry mapping format names such as "mbox" to reader factories. When the class loads, the
 * static block instantiates each built-in factory by reflection and registers it under its name.
 * create looks up a name and delegates to its factory. The map is synchronized, so registrations
 * and lookups can come from different threads.
 */
package st.ata.mc.exim;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.OpNotifier;
import st.ata.util.AList;
import st.ata.util.X;

public class DatastoreReaderManager
{
	private static final Map mReaders = Collections.synchronizedMap(new HashMap());

	static {
		addReader("eudora", "st.ata.mc.exim.eu.EudoraDatastoreReaderFactory");
		addReader("mbox", "st.ata.mc.exim.mbox.MboxDatastoreReaderFactory");
		addReader("netscape", "st.ata.mc.exim.ns.NetscapeDatastoreReaderFactory");
		addReader("outlookexpress", "st.ata.mc.exim.olex.OutlookExpressDatastoreReaderFactory");
		addReader("outlook", "st.ata.mc.exim.outlook.OutlookDatastoreReaderFactory");
		addReader("vcf", "st.ata.mc.exim.vcf.VCFDatastoreReaderFactory");
		addReader("netscape4x", "st.ata.mc.exim.ns.Netscape4xContactsDatastoreReaderFactory");
		addReader("ics", "st.ata.mc.exim.ics.ICSDatastoreReaderFactory");
	}

	/**
	 * Registers the factory class of that name; one that is not part of this build is logged and
	 * left out.
	 */
	private static void addReader( String name, String factoryClass )
	{
		try {
			addReader(name, (DatastoreReaderFactory) Class.forName(factoryClass).newInstance());
		} catch (ReflectiveOperationException e) {
			Logger.getLogger(DatastoreReaderManager.class.getName()).log(Level.INFO, "No reader " + name, e);
		}
	}

	/**
	 * A second registration under the same name replaces the first.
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
		// The map accepts null values, so a name registered with a null factory counts as absent.
		return mReaders.get(name) != null;
	}

	public static DatastoreReader create( String name, AList params, OpNotifier coordinator )
		throws DatastoreReader.FatalReaderException
	{
		DatastoreReaderFactory drFactory = (DatastoreReaderFactory) mReaders.get(name);
		if (drFactory == null) {
			// An unknown name gives an unchecked NoSuchElementException rather than
			// FatalReaderException, so callers may want to check exists first.
			throw new NoSuchElementException(name);
		}

		return drFactory.create(params, coordinator);
	}
}
