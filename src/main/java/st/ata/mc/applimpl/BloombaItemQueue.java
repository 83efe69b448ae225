/*
 * Hands BloombaItems from a producer to a consumer through a bounded list guarded by its own
 * monitor. enqueue adds an item and blocks while more than MAX_QUEUE_SIZE items are waiting.
 * dequeue blocks until an item arrives or the producer has finished, returning null once the queue
 * is drained and finished. waitForDone, called by the producer, marks production finished, wakes
 * any waiting consumer, and waits until the consumer calls done. Every wait is killable and times
 * out after a minute, then rechecks its condition.
 */
package st.ata.mc.applimpl;

import java.util.LinkedList;
import java.util.List;

import st.ata.util.KT;

public class BloombaItemQueue {
  /**
   * The producer waits only once the size exceeds this, so up to 13 items can be queued.
   */
  private final int MAX_QUEUE_SIZE = 12;
  private final List mQueue = new LinkedList();
  private final int QUEUE_TIMEOUT_MSEC = 60 * 1000;

  private BloombaItemQueueListener mListener;

  private final Object mDoneLock = new Object();
  private final int DONE_LOCK_TIMEOUT_MSEC = 60 * 1000;
  private boolean mProducerDone = false;
  private boolean mConsumerDone = false;

  static java.lang.Class sBloombaItemQueueClass;

    

  public void setListener(BloombaItemQueueListener listener) {
    assert (listener != null);

    mListener = listener;
  }

  public void enqueue(BloombaItem item) throws KT.KillPendingException {

    synchronized (mQueue) {
      mQueue.add(item);
      // Consumers only wait when the queue is empty, so a wakeup is only needed on the change from
      // empty to one item.
      if (mQueue.size() == 1) {
        mQueue.notifyAll();
      } else {
        while (mQueue.size() > MAX_QUEUE_SIZE) {
          KT.killableWait(mQueue, QUEUE_TIMEOUT_MSEC );
        }
      }
    }
  }

  public BloombaItem dequeue() throws KT.KillPendingException {
    synchronized (mQueue) {
      // Waits while the queue is empty and the producer is not yet finished.
      while ((mQueue.size() == 0) &&
             !mProducerDone) {

        KT.killableWait(mQueue, QUEUE_TIMEOUT_MSEC);
      }
      int size = mQueue.size();

      if (size == 0) {
        return null;
      } else {
        // The producer waits only while the size exceeds the bound. With 13 queued, this wakes it,
        // and the removal drops the size to 12, ending its wait loop.
        if (size > MAX_QUEUE_SIZE) {
          mQueue.notifyAll();
        }

        return (BloombaItem) mQueue.remove(0);
      }
    }
  }

  /**
   * With no listener set, the result is dropped.
   */
  public void itemProcessed(BloombaItem item, long docid, int status) {
    if (mListener != null) {
      mListener.itemProcessed(item, docid, status);
    }
  }

  public void done() {
    // Called once by the consumer; a second call trips the assert when assertions are enabled.
    assert (!mConsumerDone);
    
    synchronized (mDoneLock) {
      mConsumerDone = true;
      mDoneLock.notifyAll();
    }
  }

  public void waitForDone() throws KT.KillPendingException {

    synchronized (mDoneLock) {
      mProducerDone = true;
      // Wakes a consumer blocked in dequeue so it sees mProducerDone and can return null.
      synchronized(mQueue) {
        mQueue.notifyAll();
      }


      while (!mConsumerDone) {

        KT.killableWait(mDoneLock, DONE_LOCK_TIMEOUT_MSEC);
      }
    }

  }

  static java.lang.Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException x1)
    {
      throw new NoClassDefFoundError(x1.getMessage());
    }
  }
  
}
