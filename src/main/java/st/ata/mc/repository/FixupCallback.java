package st.ata.mc.repository;

import st.ata.mc.summarymgr.SummaryRec;

/**
 * Callback for fixing up a set of summary records.
 */
public interface FixupCallback {
	/**
	 * Receives the whole set of records at once and may change them in place.
	 */
	public void fixup(SummaryRec[] recs);
}
