package st.ata.mc.calendar;

/**
 * The Period class encapsulates an iCalendar period which consists of a point in time, specified
 * by a {@link st.ata.mc.calendar.Time}, and an amount of time, specified either by a discrete ending point
 * (another Time), or as a {@link st.ata.mc.calendar.Duration}. Periods are immutable.
 */
public final class Period {

    /**
     * The start of the span defined.
     */
    private final Time mStart;

    /**
     * The end of the span defined or null if <tt>mDuration</tt> is not null.
     */
    private final Time mEnd;

    /**
     * The duration of the span defined or null if <tt>mEnd</tt> is not null.
     */
    private final Duration mDuration;

    /**
     * Exactly one of end and duration is set. zCheck asserts this only when assertions are
     * enabled.
     */
    private Period( Time start, Time end ){
        mStart = start;
        mEnd = end;
        mDuration = null;

        zCheck();
    }

    private Period( Time start, Duration duration){
        mStart = start;
        mEnd = null;
        mDuration = duration;

        zCheck();
    }

    /**
     * Creates a period from an iCalendar format string.
     * @param s the string formatted as specified in the iCalendar specification
     * @return the parsed period
     * @throws InvalidFormatException if the string was formatted incorrectly
     */
    public static Period calPeriodFromString( String s ) throws InvalidFormatException {
        // The part before the first '/' is the start. The rest is tried as an end time first, then
        // as a duration. For example, "start/PT1H" fails as a time and then parses as a one-hour
        // duration.
        if( s == null ){
            throw new NullPointerException();
        }

        // Parse the forward slash, indicatin begin and end/duration
        int splitPos = s.indexOf( '/' );

        if( splitPos == -1 ){
            throw new InvalidFormatException( "Invalid period format: " + s );
        }

        // Parse the starting time
        Time startTime = Time.calTimeFromString( s.substring( 0, splitPos ), null );
        String durationOrEndTime = s.substring( splitPos + 1, s.length() );

        // See if the period ends at a specific time
        try {
            Time endTime = Time.calTimeFromString( durationOrEndTime, null );
            return new Period( startTime, endTime );
        }

        catch( InvalidFormatException ife ){
            // Not an end time, try a duration below
        }

        // See if the period ends after a specific duration
        Duration duration = Duration.durationFromString( durationOrEndTime );
        return new Period( startTime, duration );
    }

    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append( mStart.toString() );
        sb.append( '/' );

        if( mEnd == null ){
            sb.append( mDuration.toString() );
        }

        else {
            sb.append( mEnd.toString() );
        }

        return sb.toString();
    }

    public void zCheck(){
        assert mStart != null;
        assert mEnd != null || mDuration != null;
        assert mEnd == null || mDuration == null;
    }

    /**
     * Returns the length in milliseconds, either from the duration or as end minus start in UTC.
     */
    public long span(){
        if( mDuration != null ){
            return mDuration.durationTypeToLong();
        }
        else {
            return mEnd.toUTCMillis() - mStart.toUTCMillis();
        }
    }

    /**
     * Equality uses the start and the length only. An end-based period and a duration-based period
     * of the same span compare equal. hashCode uses the length only.
     */
    public boolean equals( Object o ){
        if( o == null || !( o instanceof Period ) ){
            return false;
        }

        Period p = (Period) o;
        return mStart.equals( p.mStart ) && span() == p.span();
    }

    public int hashCode(){
        long s = span();
        return (int) ( s ^ ( s >>> 32 ) );
    }

    static Class periodClass;
    /**
     * Loads a class by name and turns a missing class into an Error.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
