/*
 * An export job that can be run and can also receive cancellation.
 */
package st.ata.mc.exim;

import st.ata.mc.appl.CancelListener;

public interface Exporter extends CancelListener, Runnable
{
}
