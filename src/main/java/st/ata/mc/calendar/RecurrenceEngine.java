package st.ata.mc.calendar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The RecurrenceEngine class coordinates recurrence information (RDATE, EXDATE, RRULE and EXRULE)
 * giving an iterator over the dates they produce. <br>
 * <br>
 * <b>Implementation notes</b>: each inclusive and exclusive set is managed by its own iterator.
 * The latest reading of every iterator is kept in an array with one slot per iterator, and the
 * earliest reading is returned next unless it comes from an exclusion set.
 */
public class RecurrenceEngine implements RecurrenceIterator {

    /**
     * The inclusion set contains RDATE and RRULE generators.
     */
    private Vector mInclusionSet = new Vector();

    /**
     * The exclusion set contains EXDATE and EXRULE generators.
     */
    private Vector mExclusionSet = new Vector();

    /**
     * Holds one slot per generator, inclusions first and exclusions after them. mFlags[i] marks a
     * slot whose generator must be queried for a fresh reading.
     */
    private Calendar mReadings[];

    private boolean mFlags[];

    private boolean mStopFlag;

    private boolean mExcludeFlag;

    private int mSize;

    private int mInclusionSize;

    private int mExclusionSize;

    private boolean mIncludeStartDate = true;

    public RecurrenceEngine(){}

    public RecurrenceEngine( boolean includeStartDate ){
        mIncludeStartDate  = includeStartDate;
    }

    /**
     * A rule without an engine is ignored. Adding any generator clears the arrays, so the next
     * getNextRecurrence rebuilds them and re-queries every generator.
     */
    public void addRRule( RepeatRule rrule ){
        RuleEngine re = rrule.getRuleEngine();

        if( re != null ){
            mInclusionSet.add( re );
            if( !mIncludeStartDate ){
                re.excludeImplicitDTSTART();
            }
            mReadings = null;
            mFlags = null;
        }
    }

    /**
     * Each time is placed in the given zone, or the default zone when tzID is null.
     */
    public void addRDates( long rDates[], String tzID ){
        Calendar c = tzID != null ? new GregorianCalendar( TimeZone.getTimeZone( tzID )) : new GregorianCalendar();

        DateEngine d = new DateEngine();

        for( int i = 0; i < rDates.length; ++i ){
            c.setTimeInMillis( rDates[i] );
            d.addDateTime( c );
        }

        mInclusionSet.add( d );
        mReadings = null;
        mFlags = null;
    }

    public void addExDates( long exDates[], String tzID ){
        Calendar c = tzID != null ? new GregorianCalendar( TimeZone.getTimeZone( tzID ) ) : new GregorianCalendar();

        DateEngine d = new DateEngine();

        for( int i = 0; i < exDates.length; ++i ){
            c.setTimeInMillis( exDates[i] );
            d.addDateTime( c );
        }

        mExclusionSet.add( d );
        mReadings = null;
        mFlags = null;
    }

    public void addExRule( RepeatRule rrule ){
        RuleEngine r = rrule.getRuleEngine();
        if( r != null ){
            // Exclusion rules never include the implicit start date
            r.excludeImplicitDTSTART();
            mExclusionSet.add( r );
            mReadings = null;
            mFlags = null;
        }
    }

    /**
     * Initializes arrays for iteration.
     */
    private void initialize(){
        mInclusionSize = mInclusionSet.size();
        mExclusionSize = mExclusionSet.size();
        mSize = mInclusionSize + mExclusionSize;
        mFlags = new boolean[mSize];
        for( int i = 0; i < mFlags.length; ++i ){
            mFlags[i] = true; // Flags MUST be set true before any subparser is queried
        }
        mReadings = new Calendar[mSize];
    }

    /**
     * Returns the earliest pending inclusion reading. It sets mExcludeFlag when an exclusion
     * reading is equal or earlier, and mStopFlag when no inclusion reading is left.
     */
    private Calendar takeReadings(){
        /*
         * Find the earliest reading of the inclusion sets.
         */
        int least = 0;
        int i = 0;
        mStopFlag = false;
        mExcludeFlag = false;
        for( ; i < mInclusionSize; ++i ){
            if( mFlags[i] ){
                mFlags[i] = false;
                mReadings[i] = ((RecurrenceIterator) mInclusionSet.get( i )).getNextRecurrence();
            }
            // Because the test is !after, equal readings move least to the later index. This lets
            // an exclusion that ties an inclusion win.
            if( mReadings[i] != null && ( mReadings[least] == null || !mReadings[i].after( mReadings[least] )) ){
                least = i;
            }
        }
        /*
         * If there is an inclusion set, then there MUST be at least one reading to be a date/time for the next
         * occurrence
         */
        if( mReadings == null || mReadings.length == 0 || mReadings[least] == null ){
            mStopFlag = true;
            return null;
        }
        /*
         * Continue with exclusion sets
         */
        for( ; i < mSize; ++i ){
            if( mFlags[i] ){
                mFlags[i] = false;
                mReadings[i] = ((RecurrenceIterator) mExclusionSet.get( i - mInclusionSize )).getNextRecurrence();
            }
            if( mReadings[i] != null && !mReadings[i].after( mReadings[least] ) ){
                least = i;
            }
        }

        /*
         * Mark the least reading or readings if there is a tie.
         */
        markLeast( least );

        if( least >= mInclusionSize ){
            mExcludeFlag = true;
        }
        return mReadings[least];
    }

    /**
     * Every generator whose reading equals the chosen one is advanced on the next call. This
     * removes duplicate dates across sets. Exhausted generators keep a false flag and are not
     * queried again.
     */
    private void markLeast( int index ){
        for( int i = 0; i < mSize; ++i ){
            if( mReadings[i] != null ){
                mFlags[i] = false;
                if( !mReadings[i].before( mReadings[index] ) && !mReadings[i].after( mReadings[index] ) ){
                    mFlags[i] = true;
                }
            }
        }
    }

    public boolean endReached(){
        return mStopFlag;
    }

    public void rewind(){
        for( int i = 0; i < mInclusionSize; ++i ){
            ((RecurrenceIterator) mInclusionSet.get( i )).rewind();
        }
        for( int i = 0; i < mExclusionSize; ++i ){
            ((RecurrenceIterator) mExclusionSet.get( i )).rewind();
        }
        mFlags = null;
        mReadings = null;
        mStopFlag = false;
    }

    /**
     * Repeats until a reading is not matched by an exclusion. It returns null at the end of the
     * inclusion set.
     */
    public Calendar getNextRecurrence(){
        if( mFlags == null ){
            initialize();
        }
        Calendar reading = null;
        do {
            reading = takeReadings();
        } while( mExcludeFlag );
        return reading;
    }



}
