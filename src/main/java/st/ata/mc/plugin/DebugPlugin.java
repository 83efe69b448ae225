package st.ata.mc.plugin;

import java.io.InputStream;
import java.util.Properties;

import st.ata.mc.repository.Repository;

/**
 * A debugging tool loaded by DebugPluginManager from a debug*.jar whose META-INF/plugin.properties
 * names it as PLUGIN_CLASS; it needs a public no-argument constructor.
 */
public interface DebugPlugin {

    /**
     * Called once before execute, with the jar's plugin.properties and the open repository.
     */
    public void initialize(Properties props, Repository rep) throws Exception;

    /**
     * Runs the plugin; the result is the plugin's output.
     */
    public InputStream execute(String[] argv) throws Exception;
}
