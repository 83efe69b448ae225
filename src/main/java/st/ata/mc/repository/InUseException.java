/*
 * Subclass of MailClientException; every instance passes the value 1 to super.
 */
package st.ata.mc.repository;

import st.ata.mc.error.MailClientException;

public class InUseException extends MailClientException {
	public InUseException(String msg) { super(1); }
}
