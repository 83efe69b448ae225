package st.ata.mc.exim;

import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.X;

public class ExIm
{
	private final static Logger LOGGER = Logger.getLogger(ImporterBase.class.getName());

	/**
	 * A plain HashMap with no synchronization of its own.
	 */
	private final static HashMap DRIVERS = new HashMap();

	static {
		register("st.ata.mc.exim.mbox.MboxDriver");
		register("st.ata.mc.exim.ics.ICSDriver");
		register("st.ata.mc.exim.vcf.VCFDriver");
	}
	
	/**
	 * Loads the class by name so its static initializer has run before any driver is looked up. A
	 * driver that is not part of this build is logged and left out.
	 */
	private static void register(String className) {
		try {
			//force static initialization
			Class.forName(className);
		} catch (ClassNotFoundException e1) {
			LOGGER.log(Level.SEVERE, "Error loading class:" + className, e1);
		}
	}
	
	/**
	 * Drivers are keyed by getName(). Returns the driver that was replaced under the same name, or
	 * null if there was none.
	 */
	public static ExImDriver registerDriver(ExImDriver driver)
	{
		return (ExImDriver) DRIVERS.put(driver.getName(), driver);
	}

	/*
	 * Export format initialization data from exporter.
	 */
	public static Exporter makeExporter( AList descriptor,
									   AListIterator documents,
									   ProtocolProgressListener l )
	{
		String name = descriptor.getString("name");
		ExImDriver driver = getDriver(name);
		if (driver != null) 
		{
			return driver.createExporter(descriptor, documents, l);
		}
		return null;
	}
	
	private static ExImDriver getDriver(String name)
	{
		ExImDriver driver = (ExImDriver) DRIVERS.get(name);
		if (driver == null)
		{
			LOGGER.warning("Unable to find driver for name:" + name);
		}
		return driver;
	}
	

	/**
	 * Import format initialization data from importer.
	 */
	public static AList[] getProgramImportFormats( )
	{
		X.noimpl();
		return null;
	}

	/** returns just the folder tags from the tags list */
	public static String[] getFolderTags( String[] tags )
	{
		Vector retVal = new Vector();
		for (int i = 0; i < tags.length; i++) {
			if (tags[i].startsWith("$F_")) {
				retVal.add(tags[i]);
			}
		}
		return (String[]) retVal.toArray(new String[retVal.size()]);
	}
}
