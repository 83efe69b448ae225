/*
 * Expands a query's posting stream so that each matching recurrence is replaced by docids for its
 * instances between after and before. RecurrenceSplitter walks the query docids, drops those that
 * are recurrences and hands them to pushRecurrence, which asks the EventSource for the event and
 * lets Expander assign a synthetic docid to each instance. ExpandedQueryPostingStream then merges
 * the remaining docids with the synthetic ones, largest first, ending at Long.MIN_VALUE. The two
 * maps record each synthetic docid's "s:start:uid" string, the format Events.UidPlusRid parses,
 * which docidToString returns.
 */
package st.ata.mc.applimpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import st.ata.mc.calendar.Event;
import st.ata.mc.index.Index;
import st.ata.mc.index.PostingStream;
import st.ata.mc.search.ParsedQuery;
import st.ata.util.LongVector;
import st.ata.util.SafeMode;

/**
 * Transforms a non-expanded PostingStream into an expanded one.
 */
public class ExpansionManagerImpl implements ExpansionManager {
  /**
   * Synthetic docid to its "s:start:uid" string; also tells assignDocid which docids are taken.
   */
  private final Map mAssignedDocids = new HashMap();
  /**
   * Maps uid concatenated with instance start to the docid already given, so the same instance
   * keeps one docid across calls.
   */
  private final Map mAssignedUidRecurrenceID = new HashMap();

  private final EventSource mEventSource;
  private final long mAfter;
  private final long mBefore;

  /**
   * @param after lower bound for docids and synthetic instances, exclusive.
   * @param before upper bound for synthetic instances.
   */
  ExpansionManagerImpl(EventSource eventSource, long after, long before) {
    mEventSource = eventSource;
    mAfter = after;
    mBefore = before;
  }

  public PostingStream compile(PostingStream docs, Index index) throws InterruptedException {
    return new ExpandedQueryPostingStream(docs, index);
  }

  /**
   * Returns the docid for a synthetic instance, assigning a free one just below its end time if needed.
   */
  private long assignDocid(String uid, Event.SyntheticEvent synth) {
    Long result = (Long)mAssignedUidRecurrenceID.get(uid+synth.start);
    if (result != null) {
      return result.longValue();
    }

    // Starts just below the instance end and walks down past taken docids; for example, two
    // instances ending at 5000 get 4999 and 4998.
    Long docid = new Long(synth.end - 1);
    for (;;) {
      if (mAssignedDocids.get(docid) == null) {
        break;
      }
      docid = new Long(docid.longValue() - 1);
    }

    mAssignedDocids.put(docid, "s:" + synth.start + ':' + uid);
    mAssignedUidRecurrenceID.put(uid+synth.start, docid);
    return docid.longValue();
  }

  public String docidToString(long docid) {
    // Multiples of 1000 are taken as regular docids; any other value is looked up among synthetic
    // ones and gives null if never assigned.
    if (docid % 1000 == 0) {
      return Long.toString(docid);
    } else {
      return (String)mAssignedDocids.get(new Long(docid));
    }
  }

  ////////////////////////////////////////////////////////////////////////////////

  public interface EventSource {
    Event getEvent(long recDocid);
  }

  /**
   * Collects the docids of synthetic instances of expanded recurrences.
   */
  protected class Expander {
    /**
     * Kept ascending so the largest docid sits at the end, where removal is cheap.
     */
    private final LongVector mSynths = new LongVector();

    Expander() {
    }

    void expandRecurrence(String uid, Iterator synthIter) {
      while (synthIter.hasNext()) {
        Event.SyntheticEvent synth = (Event.SyntheticEvent)synthIter.next();
        long docid = assignDocid(uid, synth);
        mSynths.addElement(docid);
      }
      // Re-sorted after each recurrence, since recurrences are pushed one at a time as the query
      // is walked.
      mSynths.sortAscending();
    }

    /**
     * Returns the next synthetic with a docid greater than the provided docid.
     */
    long nextSynthDocid(long beforeDocid) {
      // Pops the largest pending synthetic docid only if it exceeds beforeDocid, which keeps the
      // merge descending; otherwise Long.MIN_VALUE tells the caller to use the regular docid.
      int index = mSynths.size() - 1;
      if (index >= 0  &&  mSynths.elementAt(index) > beforeDocid) {
        return mSynths.removeElementAt(index);
      } else {
        return Long.MIN_VALUE;
      }
    }
  }


  protected class ExpandedQueryPostingStream extends PostingStream {
    protected final Expander mExpander;

    private final PostingStream mNonSynthPS;

    ExpandedQueryPostingStream(PostingStream docs, Index index) throws InterruptedException {
      // Must be set before the splitter is built, because the splitter stream's initializer
      // already calls pushRecurrence, which uses mExpander.
      mExpander = new Expander();

      PostingStream allRec = getAllRecurrences(index);

      RecurrenceSplitter splitter = new RecurrenceSplitter(docs, allRec);
      mNonSynthPS = splitter.getNonSynthStream();

      // Positions v on the first merged docid.
      _next();
    }

    /** Hook for subclasses. */
    protected PostingStream getAllRecurrences(Index index) throws InterruptedException {
      ParsedQuery q = new ParsedQuery("doctype:calendar docsubtype:recurrence -tag:$F_Deleted -tag:extinct", null);
      PostingStream allRec = q.compile(index);
      return allRec;
    }

    /** Hook for subclasses. */
    protected void pushRecurrence(long recDocid) {
      Event rec = mEventSource.getEvent(recDocid);
      if (rec != null) {
        // Only instances in the window from mAfter to mBefore are produced; a missing event is
        // skipped.
        Iterator synthIter = rec.getSyntheticIterator(mAfter, mBefore);
        mExpander.expandRecurrence(rec.getUid(), synthIter);
      }
    }

    public void close() {
      super.close();
      mNonSynthPS.close();
    }

    public long next() {
      // Long.MIN_VALUE means the stream has ended, and it stays ended.
      if (v == Long.MIN_VALUE) {
        return v;
      } else if (v == mNonSynthPS.get()) {
        mNonSynthPS.next();
      }
      return _next();
    }

    private long _next() {
      v = mExpander.nextSynthDocid(mNonSynthPS.get());
      if (v == Long.MIN_VALUE) {
        v = mNonSynthPS.get();
      }

      // Values only decrease, so the first one at or below mAfter ends the stream.
      if (v <= mAfter) {
        v = Long.MIN_VALUE;
      }
      return v;
    }

    protected class RecurrenceSplitter {
      private final PostingStream mNonSynthStream;

      RecurrenceSplitter(final PostingStream docs, final PostingStream allRecurrences) {
        mNonSynthStream = new PostingStream() {
          { _next(); }

          // Closing this stream also closes both input streams, which the outer close depends on.
          public void close() {
            super.close();
            docs.close();
            allRecurrences.close();
          }

          public long next() {
            docs.next();
            return _next();
          }

          // Skips each docid that allRecurrences also yields, leaving only non-recurrence docids;
          // skipped ones are expanded only when bit 8 of SafeMode.queryMode() is set, otherwise
          // they drop out of the result.
          public long _next() {
            for (;;) {
              long recDocid = allRecurrences.nextWith(docs.get());
              if (recDocid == Long.MIN_VALUE  ||  recDocid != docs.get()) {
                break;
              }
              if ((SafeMode.queryMode() & 8) != 0) {
                pushRecurrence(recDocid);
              }
              docs.next();
            }
            v = docs.get();
            return v;
          }
        };
      }

      PostingStream getNonSynthStream() {
        return mNonSynthStream;
      }
    }
  }
}
