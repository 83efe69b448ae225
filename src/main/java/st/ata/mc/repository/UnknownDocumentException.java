/*
 * Checked exception whose message carries the unknown docid; both helpers always throw a
 * MailClientException wrapping it, with code 0 or 1, so their declared return value is never
 * produced.
 */
package st.ata.mc.repository;

import st.ata.mc.error.MailClientException;

public class UnknownDocumentException extends Exception {
  public UnknownDocumentException(long docid) {
    super("docid " + docid);
  }

  public MailClientException throwMCEShutdown() throws MailClientException {
    throw new MailClientException(0, "Unable to access required document", this);
  }

  public MailClientException throwMCEContinue() throws MailClientException {
    throw new MailClientException(1, "Unable to access required document", this);
  }
}
