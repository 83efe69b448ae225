/*
 * An import job that iterates ALists, runs, can be cancelled and reports its parameters.
 */
package st.ata.mc.exim;

import st.ata.mc.appl.CancelListener;
import st.ata.util.AList;
import st.ata.util.AListIterator;

public interface Importer extends AListIterator, CancelListener, Runnable
{
	public AList[] getParameters();
}
