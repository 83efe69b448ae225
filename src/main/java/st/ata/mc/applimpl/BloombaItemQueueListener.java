/*
 * Receives each item's outcome: 0 new, 1 duplicate, 2 skipped.
 */
package st.ata.mc.applimpl;

public interface BloombaItemQueueListener {

static final int STATUS_NEW = 0;
static final int STATUS_DUP = 1;
static final int STATUS_SKIPPED = 2;

  void itemProcessed(BloombaItem item, long docid, int status);
}
