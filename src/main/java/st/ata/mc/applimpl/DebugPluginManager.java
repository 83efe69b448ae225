package st.ata.mc.applimpl;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import st.ata.mc.error.MailClientException;
import st.ata.mc.plugin.DebugPlugin;
import st.ata.mc.repository.Repository;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * This class basically maintains a mapping of the name of the plugin and the class loader
 * of its JAR file.
 * Directory where debug plugin jar files are to be placed (debugplugins/).
 * Jar file should be of the form debug*.jar
 */
public class DebugPluginManager {
    private static final String DEBUG_PROPERTIES = "META-INF/plugin.properties";
    
	private final File mDir;
	private final HashMap mLoaders;
    private final HashMap mProps;
	private final Repository mRep;

	public DebugPluginManager(String dir ,Repository rep) {
		mDir = new File(dir);
		mLoaders = new HashMap();
        mProps = new HashMap();
        mRep  = rep;
	}
    
	/**
	 * Loaders whose JAR was deleted or changed since loading are dropped; unchanged files are
	 * remembered so they are not loaded twice.
	 */
	private void refresh() { // finds the directory and refreshes the jar loaders
		String[] keys = (String[])mLoaders.keySet().toArray(
				new String[mLoaders.size()]);
		Vector unmodified = new Vector();
		for (int i = 0; i < keys.length; i++) {
			JarLoader loader = (JarLoader)mLoaders.get(keys[i]);
			File f = loader.getJarFile();
			// A newer modification time than the one captured at load time means the JAR must be
			// reloaded.
			if (!f.exists() || f.lastModified() > loader.getTimeStamp()) {
				mLoaders.remove(keys[i]);
                mProps.remove(keys[i]);
			} else {
				unmodified.add(f);
			}
		}
		// Only files named debug*.jar are picked up; the name match ignores case.
		File files[] = mDir.listFiles(new FileFilter() {
			public boolean accept(File path) {
                String lowerName = path.getName().toLowerCase();
				return (lowerName.startsWith("debug") && lowerName.endsWith(".jar"));
			}
		});

		// listFiles returns null when the directory is missing or unreadable; existing entries are
		// kept as they are.
		if (files == null) { return; }

		for (int i = 0; i < files.length; i++) {
			if (!unmodified.contains(files[i])) {
				try {
					JarLoader loader = new JarLoader(files[i],ClassLoader.getSystemClassLoader());
                    Properties props = new Properties();
                    // Every plugin JAR must carry META-INF/plugin.properties; its NAME property
                    // becomes the key in both maps.
                    InputStream in = loader.getResourceAsStream(DEBUG_PROPERTIES);
                    if (in == null) { continue; }
                    props.load(in);

					// Two JARs with the same NAME overwrite each other, and the last one listed
					// wins.
					mLoaders.put(props.getProperty("NAME"),loader);
                    mProps.put(props.getProperty("NAME"),props);
				} catch (IOException e) {
                        
                } // catch
			}// if
		}// for
	} // create the jarLoaders

    /**
     *  The names must be place in a NAME property in META-INF/plugin.properties
     */
     public AList[] getDebugPlugins()
     {
        refresh();
        // Each entry is one plugin's properties converted to an AList; the order follows the
        // HashMap and is not fixed.
        AList[] result = new AList[mProps.size()];
        Iterator iter = mProps.entrySet().iterator();
        int i = 0;
        while ( iter.hasNext() )
        {
            Map.Entry entry = (Map.Entry) iter.next();
            AList l = new HashtableAList();
            l.importProperties( (Properties) entry.getValue());
            result[i++] = l;
        }
        return result;
     }
     
     /**
      * The name parameter should be same obtained from getDebugPlugins
      * @param name string key of the debug plugin
      * @param argv list of arguments
      * @return the input stream of the result
      */
     public InputStream executeDebugPlugin( String name , String[] argv )
     {
         refresh();
         // The name must match a NAME returned by getDebugPlugins; an unknown name fails inside
         // the try and is wrapped as a MailClientException.
         JarLoader loader = (JarLoader)mLoaders.get(name);
         Properties props=(Properties)mProps.get(name);
         try {
             // PLUGIN_CLASS names a class in the JAR that implements DebugPlugin and has a
             // no-argument constructor.
             String clzName = props.getProperty("PLUGIN_CLASS");
             Class clz = loader.loadClass(clzName);
             DebugPlugin plugin = (DebugPlugin)clz.newInstance();
             plugin.initialize( props , mRep );
             return plugin.execute(argv);
         } catch(Exception e ){
           throw new MailClientException(1,e);
         } 

     }
     
	/**
	 * Each JAR gets its own class loader, so a changed JAR can be reloaded under a fresh loader.
	 */
	private static class JarLoader extends URLClassLoader {
		private final long mModified;
		private final File mFile;

		public JarLoader(File file,ClassLoader parent) throws MalformedURLException {
			super(new URL[0],parent);
			this.addURL(file.toURL());
			mFile = file;
			// Stores the modification time at load so refresh can notice later edits.
			mModified = mFile.lastModified();
		} // JarLoader

		public long getTimeStamp() {
			return mModified;
		} // used to check whether the file is modified or not

		public File getJarFile() {
			return mFile;
		}
        
        protected void finalize() {
            System.out.println("JarLoader class: "+this.hashCode()+" was unloaded  from VM");
        }
	} // JarLoader

    public static void main(String[] args) {
        // The repository is null here, so plugins run from main get no repository.
        DebugPluginManager man = new DebugPluginManager("D:/devuser/debugplugins",null);
        AList[] dbs = man.getDebugPlugins();
        for ( int i = 0 ; i < dbs.length ;i++ ){
            System.out.println( dbs[i] );
        }
        System.gc();
        man.executeDebugPlugin("Testing plugin2",new String[0] );

    }
}
