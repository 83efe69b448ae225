package st.ata.mc.filter;

import st.ata.mc.repository.DocPlusPlus;

/**
 * Changes the tags of a new or changed document, inside the transaction that stores it.
 */
public interface Filter
{
	/** The filter of a rule set that has no rules: it leaves the tags as they are. */
	public static final Filter NONE = new Filter() {
		// Does nothing, so an empty rule set needs no null check.
		public void apply(DocPlusPlus doc) {
		}
	};

	public void apply(DocPlusPlus doc);
}
