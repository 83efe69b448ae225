package st.ata.mc.repository;

import st.ata.mc.appl.AddressUpdateException;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;

/**
 * This is the <code>ResourceManager</code> interface for address repositories
 * (where email addresses are gathered from all email passing through the
 * repository).
 **/
public interface AddressManager extends ResourceManager {
	/**
	 * Called once for each document that passes through the repository, so that its addresses can
	 * be gathered.
	 */
	public void newDocument(DocPlus newdoc);
	
	/**
	 * Note that after seeing a list of matching address candidates, the user
	 * appears to have selected the given entry.
	 * 
	 * @param targetIdAddress email address resulting from the user completing
	 * the suggested list.
	 * @param targetIdNames names associated with the targetIdAddress, as
	 * delivered in the guessAddress call.
	 * @param remainder text that followed the resulting address piece
	 */
	public void noteAddressCompletion(String targetIdAddress, String[] targetIdNames, String remainder);
	
	/**
	 * @param id identity to start match with
	 * @param suffix additional match strings
	 * @param maxtries number of results to give back
	 * @return matching address candidates
	 */
	public String[] guessAddress(String id, String[] suffix, int maxtries);

	/**
	 * Get the associated personal address record
	 * 
	 * @param key a possible cookie to the item
	 * @return alist record of entries
	 */
	public AList getPersonalAddress(String key);
	
	/**
	 * Update the associated personal address record
	 * 
	 * @param key a possible cookie to the item
	 * @param update record of entries
	 * 
	 * @exception AddressUpdateException problem
	 */
	public void updatePersonalAddress(String key, AList update) throws AddressUpdateException;

	/**
	 * Import a list of addresses
	 * 
	 * @param adlist list of addresses
	 * @param progressListener progress listener
	 * 
	 * @exception InterruptedException on user cancellation
	 */
	public void importAddresses(AList adlist, ProtocolProgressListener progressListener) throws InterruptedException;
	
	/**
	 * Remove an address
	 * 
	 * @param addr address to remove
	 */
	public void removeAddress(String addr);

	/**
	 * Note that an address appears to have been used.
	 * 
	 * @param addr address to note time
	 * @param timetag time when sent/received
	 */
	public void noteAddressUsed(String addr, long timetag);
}
