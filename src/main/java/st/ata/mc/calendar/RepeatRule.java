package st.ata.mc.calendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * The class is a brute storage for values of all possible parts of the rule. 
 * It's used as a result of the parsing of RRULE and EXRULE components.
 * </p>
 * <p>
 * You can get the RuleEngine instance by calling the
 * {@link #getRuleEngine() getRuleEngine()} method.
 * The check function {@link #isATypicalTimeZoneRule() isATypicalTimeZoneRule()}
 * tells whether the rule is a typical VTIMEZONE rule.
 * </p>
 */
public class RepeatRule implements Cloneable {
    private static final Logger LOGGER = Logger.getLogger(Builder.class.getName());

    /**
     * Error messages gathered during one parse; clear() empties them at the start of each
     * setParameters call.
     */
    private List mErrorList = new ArrayList();
    private RuleEngine mRuleEngine = null;

    private int mInterval;
    private int mFrequencyIndex;
    private int mRuleTypeIndex; // RRULE or EXRULE
    private int mWeekStartIndex; // WKST
    private int mCount; // Number of occurrence

    private int[] mByMonth; // (1-12)
    private int[] mByMonthForCalendar; // see above.
    private int[] mByWeekNo; // (1-53; neg > pos. )
    private int[] mByYearDay; // (1-366)
    private int[] mByMonthDay; // (1-31)
    private int[] mByDay; // (SU, MO, TU, WE, TH, FR, SA)
    private int[] mByDayForCalendar; // (SUNDAY, MONDAY...)
    private int[][] mByDayOrdinals; // len == mByDay.length, can contain null elements. needed for YEARLY BYDAY
    private int[] mByHour; // (0-23)
    private int[] mByMinute; // (0-59)
    private int[] mBySecond; // (0-59)
    private int[] mBySetPos; // (1-366; neg > pos. )
    private List mXParamNameValue = new ArrayList(); // X- name/value pairs
    //
    private Calendar mUntil = null; // UNTIL
    private Calendar mDtStart = null; // the DTSTART property.
    static final DateFormat smUTCDateTimeFormat = 
                    new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'"); // Until format
    static {
        smUTCDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    //
    // Constants
    //
    private static final String[] FREQString = 
                    new String[] {"YEARLY", "MONTHLY", "WEEKLY", "DAILY", "HOURLY", "MINUTELY", "SECONDLY"};
    /**
     * Frequency numbers handed to RuleEngine, one for each FREQString entry in the same order;
     * they are not contiguous (DAILY is 4, HOURLY is 6), so compare against these values, never
     * against the index.
     */
    private static final int[] FREQValue = 
                    new int[] {0, 1, 2, 4, 6, 7, 8};
    private static final String[] RULEType = 
                    new String[] {"RRULE", "EXRULE"};
    private static final String[] DAYString = 
                    new String[] {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    private static final int[] CALDay = 
                    new int[]{Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                              Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};

    //
    // Methods
    //
    /** Public constructor */
    public RepeatRule() {
        clear();
        mRuleEngine = new RuleEngine();
    }

    /** Clear all values */
    private void clear() {
        mRuleTypeIndex = -1;
        mErrorList.clear();
        mInterval = 1;
        mFrequencyIndex = -1; // set to undefined
        // Index 1 in DAYString is "MO", the default week start when WKST is missing.
        mWeekStartIndex = 1; // MO
        // -1 means COUNT is absent; toString and getRuleEngine skip COUNT unless it is positive.
        mCount = -1;
        mByMonth = null;
        mByMonthForCalendar = null;
        mByWeekNo = null;
        mByYearDay = null;
        mByMonthDay = null;
        mByDay = null;
        mByDayForCalendar = null;
        mByDayOrdinals = null;
        mByHour = null;
        mByMinute = null;
        mBySecond = null;
        mBySetPos = null;
        mUntil = null;
        mXParamNameValue.clear();
    }

    /** 
     * Parse the rule from the property name and its name/value pairs.
     * Errors found while parsing are logged.
     */
    public void setParameters(String inProperty, List inParameters, List inValues) {
        // clear
        clear();

        // Sotre the rule type
        storeRuleType(inProperty.toUpperCase());

        // process values
        for (Iterator i = inValues.iterator(); i.hasNext();) {
            String value = ((String)i.next()).toUpperCase().trim();
            // Only the first '=' splits, so a value that itself holds '=' (such as an X- part)
            // stays whole in the second element; a part with no '=' yields one element and the
            // index below throws.
            String[] nameValuePair = value.split("[ ]*=[ ]*", 2); // names can not contain white space
            
            if (nameValuePair[0].equals("FREQ")) {
                processFreq(nameValuePair[1]);
            } else if (nameValuePair[0].equals("UNTIL")) {
                processUntil(nameValuePair[1]);
            } else if (nameValuePair[0].equals("WKST")) {
                processWkSt(nameValuePair[1]);
            } else if (nameValuePair[0].equals("INTERVAL")) {
                processInterval(nameValuePair[1]);
            } else if (nameValuePair[0].equals("COUNT")) {
                processCount(nameValuePair[1]);
            } else if (nameValuePair[0].equals("BYMONTH")) {
                processByMonth(nameValuePair[1]);
            } else if (nameValuePair[0].equals("BYWEEKNO")) {
                mByWeekNo = parseCommaSeparatedIntegerList(nameValuePair[1], "BYWEEKNO", 1, 53, true);
            } else if (nameValuePair[0].equals("BYYEARDAY")) {
                mByYearDay = parseCommaSeparatedIntegerList(nameValuePair[1], "BYYEARDAY", 1, 366, true);
            } else if (nameValuePair[0].equals("BYMONTHDAY")) {
                mByMonthDay = parseCommaSeparatedIntegerList(nameValuePair[1], "BYMONTHDAY", 1, 31, true);
            } else if (nameValuePair[0].equals("BYDAY")) {
                processByDay(nameValuePair[1]);
            } else if (nameValuePair[0].equals("BYHOUR")) {
                mByHour = parseCommaSeparatedIntegerList(nameValuePair[1], "BYHOUR", 0, 23, false);
            } else if (nameValuePair[0].equals("BYMINUTE")) {
                mByMinute = parseCommaSeparatedIntegerList(nameValuePair[1], "BYMINUTE", 0, 59, false);
            } else if (nameValuePair[0].equals("BYSECOND")) {
                mBySecond = parseCommaSeparatedIntegerList(nameValuePair[1], "BYSECOND", 0, 59, false);
            } else if (nameValuePair[0].equals("BYSETPOS")) {
                mBySetPos = parseCommaSeparatedIntegerList(nameValuePair[1], "BYSETPOS", 1, 366, true);
            } else if (nameValuePair[0].startsWith("X-")) {
                mXParamNameValue.add(value);
            } else {
                mErrorList.add(new StringBuffer().append("Unknown value '").append(value).append("' in rule.").toString());
            }
        } // end for

        // General check
        generalCheck();
        
        // Error
        if (mErrorList.size() > 0) {
            String s = "";
            for (Iterator it = mErrorList.iterator(); it.hasNext(); ) {
                s = s.concat((String)it.next()).concat("\n");
            }
            LOGGER.log(Level.WARNING, s);
            return;
        }
    }

    /** Parse a whole RRULE value */
    public void parse(String rrule) throws InvalidFormatException {
        int i;
        String[] s = rrule.split(";");
        List values = new ArrayList();

        for (i = 0; i < s.length; i++) {
            values.add(s[i]);
        }
        // The parameter list is passed as null; setParameters never reads it.
        setParameters("RRULE", null, values);
        // Without a FREQ that it knows the rule has no engine; other errors only drop their part.
        if (mFrequencyIndex == -1)
            throw new InvalidFormatException("Invalid rule: " + rrule);
    }

    /** General check for constraints violation by spec */
    private void generalCheck() {
        int freq;

        // The FREQ must be specified
        if (mFrequencyIndex == -1) {
            mErrorList.add("The FREQ MUST be specified.");
        } else {
            // The checks below compare against FREQValue numbers: 0 YEARLY, 1 MONTHLY, 4 DAILY, 6
            // HOURLY, 7 MINUTELY, 8 SECONDLY.
            freq = FREQValue[mFrequencyIndex];
            
            // In this case there is a conflict between a BYMONTH rule part
            // and a FREQ parameter value of MONTHLY for a DTSTART property
            // which does not itself reference a particular month of the year,
            if (mByMonth != null && freq == 1) {
                mByMonth = null;
                mByMonthForCalendar = null;
                mErrorList.add("BYMONTH conflicts with MONTHLY frequency.");
            }
            
            // Week numbers can be used only with a YEARLY frequency.
            if (mByWeekNo != null && freq != 0) {
                mByWeekNo = null;
                mErrorList.add("WEEKNO can be only in YEARLY frequency.");
            }
    
            // Can't have MonthDay rule part for DAILY frequency.
            if (mByMonthDay != null && freq == 4) {
                mByMonthDay = null;
                mErrorList.add("MONTHDAY conflicts with DAILY frequency.");
            }
            
            // Can't have hour rule part for HOURLY frequency.
            if (mByHour != null && freq == 6) {
                mByHour = null;
                mErrorList.add("BYHOUR conflicts with HOURLY frequency.");
            }

            // Can't have minute rule part for MINUTELY frequency.
            if (mByMinute != null && freq == 7) {
                mByMinute = null;
                mErrorList.add("BYMINUTE conflicts with MINUTELY frequency.");
            }
            
            // Can't have second rule part for SECONDLY frequency.
            if (mBySecond != null && freq == 8) {
                mBySecond = null;
                mErrorList.add("BYSECOND conflicts with SECONDLY frequency.");
            }
        }
        
        // The UNTIL rule part and the COUNT rule part are mutually exclusive.
        if (mUntil != null && mCount > 0) {
            mErrorList.add("UNTIL conflicts with COUNT.");
            mUntil = null;
        }
    }

    /** Check if the property type is appropriate */
    private void storeRuleType(String ruleName) {
        int i;
        
        for (i=0; i<RULEType.length; i++) {
            if (RULEType[i].equals(ruleName)) {
                mRuleTypeIndex = i;
                return;
            }
        }
        mErrorList.add(new StringBuffer().append("'").append(ruleName).append("' not a rule.").toString());
    }
    
    /** Get a FREQ index for string */
    private static int getFreqIndex(String freq) {
        for (int i=0; i<FREQString.length; i++) {
            if (FREQString[i].equals(freq)) {
                return i;
            }
        }
        return -1; // oops! not found.
    }

    /** Get a DaY index for string */
    private static int getDayIndex(String day) {
        for (int i=0; i<DAYString.length; i++) {
            if (DAYString[i].equals(day)) {
                return i;
            }
        }
        return -1; // oops! not found.
    }

    /** Process the WKST */
    private int processWkSt(String weekday) {
        int dayIndex = getDayIndex(weekday);

        if (dayIndex == -1) {
            mErrorList.add(new StringBuffer().append("No such WKST value: '").append(weekday).append("'.").toString());
        } else {
            mWeekStartIndex = dayIndex;
        } 
        return dayIndex;
    }

    /** Process the BYDAY part */
    private void processByDay(String list) {
        int min = 1;
        int max = 53;
        String day;
        String ordinal;
        int ordinalIntValue; // useed to check int value
        Integer ordinalValue; // stored in list
        
        String[] dayString = list.split("[ ]*,[ ]*");
        // Weekdays are bucketed by index, so the output arrays come out in SU..SA order whatever
        // the input order, and a day listed twice becomes a single entry holding all its ordinals.
        List[] dayOrdinals = new List[7]; // 7 days temp storage: [SU-SA][ordinal1, ordinal2],
        int listCount = 0;

        for (int i = 0; i < dayString.length; i++) {
            // The weekday is always the last two characters and the rest is the signed ordinal, so
            // "-1SU" gives day "SU" and ordinal "-1". An entry shorter than two characters makes
            // substring throw, and that is not caught here.
            day = dayString[i].substring(dayString[i].length() - 2); // last two chars (the SU, MO, TU, ... SA)
            ordinal = dayString[i].substring(0, dayString[i].length() - 2);
            int dayIndex = getDayIndex(day);

            try {
                if (dayIndex >= 0) {
                    if (ordinal.length() > 0){ 
                        ordinalValue = new Integer(ordinal);
                        ordinalIntValue = ordinalValue.intValue();
                        // An ordinal is accepted when its absolute value is 1..53, so "+2MO" and
                        // "-53FR" pass and "0MO" is rejected.
                        if ( (min <= ordinalIntValue && ordinalIntValue <= max) || 
                             (min <= -ordinalIntValue && -ordinalIntValue <= max) ) {
                            if (dayOrdinals[dayIndex] == null) {
                                listCount++; // New item.
                                dayOrdinals[dayIndex] = new ArrayList();
                            }
                            dayOrdinals[dayIndex].add(ordinalValue);
                        } else {
                           mErrorList.add(new StringBuffer().append("BYDAY ordinal '").append(ordinalIntValue)
                            .append("' not in range [+/-]").append(min).append(" to [+/-]").append(max).append(".").toString());
                        }
                    } else { // doesn't have an ordinal
                        // A weekday without an ordinal gets an empty list; if the same day also
                        // has ordinals, its empty marker and its ordinals merge into one entry.
                        if (dayOrdinals[dayIndex] == null) {
                            listCount++; // New item.
                            dayOrdinals[dayIndex] = new ArrayList();
                        }
                    }
                } else {
                    mErrorList.add(new StringBuffer().append("No such BYDAY value: '").append(day).append("'.").toString());
                }
            } catch (NumberFormatException e) {
                mErrorList.add(new StringBuffer().append("Invalid BYDAY ordinal: '").append(dayString[i]).append("'.").toString());
            }
        } // end for each weekday string
        
        // make the integer arrays
        if (listCount > 0) {
            mByDay = new int[listCount];
            mByDayForCalendar = new int[listCount];
            mByDayOrdinals = new int[listCount][]; // 1 to 53, sometimes negative
            int n;
            int k = 0;
            for (int i = 0; i < 7; i++) {
                if (dayOrdinals[i] != null) {
                    mByDay[k] = i;
                    mByDayForCalendar[k] = CALDay[i];
                    n = dayOrdinals[i].size();
                    // A day with no ordinals leaves its mByDayOrdinals slot null, which means
                    // "every such weekday in the period".
                    if (n > 0) { // store the ordinals
                        mByDayOrdinals[k] = new int[n];
                        Iterator it = dayOrdinals[i].iterator();
                        n = 0;
                        while (it.hasNext()) {
                            mByDayOrdinals[k][n] = ((Integer)it.next()).intValue();
                            n++;
                        }
                    }
                    k++;
                }
            }
        } else {
            mErrorList.add(new StringBuffer().append("BYDAY list missing: '").append(list).append("'.").toString());
        }
    }

    /** Process the BYMONTH part */
    private void processByMonth(String list) {
        int i;
        
        mByMonth = parseCommaSeparatedIntegerList(list, "BYMONTH", 1, 12, false);
        if (mByMonth != null) {
            mByMonthForCalendar = (int[])mByMonth.clone();
            for (i=0; i < mByMonthForCalendar.length; i++) {
                // Calendar months run from 0 (JANUARY) while rule months run from 1, so BYMONTH=3
                // becomes 2 (MARCH) for the engine; mByMonth keeps 3 for toString.
                mByMonthForCalendar[i]--; // Calendar.JANUARY ==0; RFC5545.
            }
        }
    }

    /** Process the UNTIL part */
    private void processUntil(String until) {
        DateFormat dateTimeFormat = null;

        try {
            // A copy of the shared format's Calendar, so no other rule's parse changes this UNTIL.
            smUTCDateTimeFormat.parse(until);
            mUntil = (Calendar) smUTCDateTimeFormat.getCalendar().clone();
            mUntil.set(Calendar.MILLISECOND, 0);
        } catch (java.text.ParseException e) {
            // The UTC parse failed, so the value is tried as a floating date-time or a date alone
            // by its length: 15 characters for "20240101T120000", 8 for "20240101". Both use the
            // default time zone, not UTC.
            if (until.length() == "yyyyMMddTHHmmss".length()) {
                dateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            } else if (until.length() == "yyyyMMdd".length()) {
                dateTimeFormat = new SimpleDateFormat("yyyyMMdd");
            }
            if (dateTimeFormat == null) {
                mErrorList.add(new StringBuffer().append("Invalid UNTIL format: '").append(until).append("'.").toString());
                return;
            }
            try {
                dateTimeFormat.parse(until);
                // The Calendar is taken from a new formatter on each call here, so this branch
                // does not share state with other rules.
                mUntil = dateTimeFormat.getCalendar();
                mUntil.set(Calendar.MILLISECOND, 0);
            } catch (java.text.ParseException pe) {
                mErrorList.add(new StringBuffer().append("Invalid UNTIL format: '").append(until).append("'.").toString());
            } 
        }
    }

    /** Process the FREQ part */
    private int processFreq(String freq) {
        int freqIndex = getFreqIndex(freq);
        
        if (freqIndex == -1) {
            mErrorList.add(new StringBuffer().append("No such FREQ: '").append(freq).append("'.").toString());
        } else {
            mFrequencyIndex = freqIndex;
        } 
        return mFrequencyIndex;
    }

    /** Process the INTERVAL part */
    private int processInterval(String interval) {
        int intervalIntValue = -1;
        
        try {
            intervalIntValue = Integer.parseInt(interval);
            if (intervalIntValue > 0) {
                mInterval = intervalIntValue;
            } else {
                mErrorList.add(new StringBuffer().append("INTERVAL '").append(interval).append("' not in range: >0.").toString());
            }
        } catch (NumberFormatException e) {
            // A non-numeric INTERVAL leaves mInterval at -1, unlike a non-positive number, which
            // keeps the previous value; -1 then reaches toString and the engine.
            mInterval = -1;
            mErrorList.add(new StringBuffer().append("Invalid INTERVAL: '").append(interval).append("'.").toString());
        }
        return intervalIntValue;
    }

    /** Process the COUNT part */
    private int processCount(String count) {
        int countIntValue = -1;
        
        try {
            countIntValue = Integer.parseInt(count);
            if (countIntValue > 0) {
                mCount = countIntValue;
            } else {
                mErrorList.add(new StringBuffer().append("COUNT '").append(count).append("' not in range: >0.").toString());
            }
        } catch (NumberFormatException e) {
            mErrorList.add(new StringBuffer().append("Invalid COUNT: '").append(count).append("'.").toString());
        }
        return countIntValue;
    }

    /** 
     * Parse an integer List like 1,4,5 or -1, 2, 3 (for BYMONTHDAY and BYMONTH for example). The parameters 
     * are represented by byWhat, min, max which represent respectively the by* 
     * parameter we're scanning for, the minimal value and the maximum value. If
     * negValues is true negative values are allowed.
     */
    private int[] parseCommaSeparatedIntegerList(String list, String byWhat, int min, int max, boolean negValues) {
        String[] integerString = list.split("[ ]*,[ ]*");
        List integerList = new ArrayList();

        for (int i = 0; i < integerString.length; i++) {
            try {
                Integer integer = new Integer(integerString[i]);
                int intValue = integer.intValue();
                // With negValues, -max..-min is allowed as well as min..max; for BYMONTHDAY that
                // is -31..-1 and 1..31, and zero is always rejected because min is at least 1
                // wherever negValues is true.
                if ( (negValues && (min <= -intValue && -intValue <= max)) || 
                    (min <= intValue && intValue <= max) ) {
                    integerList.add(integer);
                } else {
                    mErrorList.add(new StringBuffer().append(byWhat).append(" ordinal '").append(integer)
                    .append("' not in range [+").append(negValues ? "/-]" : "]").append(min)
                    .append(" to [+").append(negValues ? "/-]" : "]").append(max).append(" in list '").append(list).append("'.").toString());
                }
            } catch (NumberFormatException e) {
                mErrorList.add(new StringBuffer().append("Invalid ").append(byWhat).append(" ordinal: '").append(integerString[i]).append("'.").toString());
            }
        } // end for
        
        // make the integer array
        int[] intList = new int[integerList.size()]; // 1 to 366, sometimes negative
        int i = 0;
        for (Iterator it = integerList.iterator(); it.hasNext(); ) {
            intList[i] = ((Integer)it.next()).intValue();
            i++;
        }
        // An all-invalid or empty list yields null rather than an empty array, so callers test
        // only for null.
        if (i > 0) {
            return intList;
        } else {
            mErrorList.add(new StringBuffer().append(byWhat).append(" list missing: '").append(list).append("'.").toString());
        }
        return null;
    }

    /** Make a BYDAY list string */
    private String enlistByDay() {
        String s = "";
        int i, j;

        if (mByDay != null && mByDay.length > 0) {
            s = s.concat("BYDAY=");
            // Every day but the last is followed by a comma. The last is handled apart so the list
            // carries no trailing comma before the ';'.
            for (i = 0; i < mByDay.length-1; i++) { // that is not the last one
                if (mByDayOrdinals[i] != null) {
                    for (j=0; j < mByDayOrdinals[i].length; j++) {
                         s = s.concat(String.valueOf(mByDayOrdinals[i][j])).concat(DAYString[mByDay[i]]).concat(",");
                    }
                } else {
                    s = s.concat(DAYString[mByDay[i]]).concat(",");
                }
            }
            // i equals mByDay.length-1 here, the loop having stopped one short.
            if (mByDayOrdinals[i] != null) { // that is the last one
                for (j=0; j < mByDayOrdinals[i].length-1; j++) {
                     s = s.concat(String.valueOf(mByDayOrdinals[i][j])).concat(DAYString[mByDay[i]]).concat(",");
                }
                // the last one in the last one
                s = s.concat(String.valueOf(mByDayOrdinals[i][j])).concat(DAYString[mByDay[i]]);
            } else {
                s = s.concat(DAYString[mByDay[i]]);
            }
            s = s.concat(";");
            return s;
        }
        return s;
    }

    /**
     * Clone from {@link java.lang.Object java.lang.Object}.
     * 
     * @return the clone
     */
    public Object clone() {
        try {
            // The copy is shallow: the arrays, the error and X- lists and the DTSTART Calendar are
            // shared with the original. UNTIL is copied, as setUntilDateTime changes it in place.
            RepeatRule r = (RepeatRule) super.clone(); // base the clone on this instance
            r.mUntil = mUntil == null ? null : (Calendar) mUntil.clone();
            return r;
        } catch (CloneNotSupportedException ignored) {
            return null;
        }
    }

    /** Make a BY* list string */
    private static String enlistIntegers(String name, int[] integerList) {
        int i;
        String s = "";

        if (integerList != null && integerList.length > 0) {
            s = s.concat(name).concat("=");
            for (i = 0; i < integerList.length-1; i++) { // that is not the last one
                    s = s.concat(String.valueOf(integerList[i])).concat(",");
            }
            // the last one
            s = s.concat(String.valueOf(integerList[i])).concat(";");
            return s;
        }
        return s;
    }

    /** Make a bran new rule string repsresentation */
    public String toString() {
        String s = "";

        // Needs a parsed FREQ; with mFrequencyIndex still -1 this indexes out of bounds.
        s = s.concat("FREQ=").concat(FREQString[mFrequencyIndex]).concat(";");
        s = s.concat(enlistIntegers("BYMONTH", mByMonth));
        s = s.concat(enlistIntegers("BYWEEKNO", mByWeekNo));
        s = s.concat(enlistIntegers("BYYEARDAY", mByYearDay));
        s = s.concat(enlistIntegers("BYMONTHDAY", mByMonthDay));
        s = s.concat(enlistByDay());
        s = s.concat(enlistIntegers("BYHOUR", mByHour));
        s = s.concat(enlistIntegers("BYMINUTE", mByMinute));
        s = s.concat(enlistIntegers("BYSECOND", mBySecond));
        s = s.concat(enlistIntegers("BYSETPOS", mBySetPos));
        s = s.concat(mCount < 0 ? "" : "COUNT=".concat(String.valueOf(mCount)).concat(";"));
        // UNTIL is always written in UTC form, even when it was parsed as a floating date or a
        // plain date.
        s = s.concat(mUntil == null ? "" : "UNTIL=".concat(smUTCDateTimeFormat.format(mUntil.getTime())).concat(";"));
        for (Iterator i = mXParamNameValue.iterator(); i.hasNext(); ) {
            s = s.concat((String)i.next()).concat(";");
        }
        // concluding portion
        s = s.concat("INTERVAL=").concat(String.valueOf(mInterval));
        s = s.concat(";WKST=").concat(DAYString[mWeekStartIndex]);
        
        return s;
    }

    /** Get the built RuleEngine instance */
    public RuleEngine getRuleEngine() {
        RuleEngine engine = new RuleEngine(); 

        // initial check
        if (mUntil != null && mDtStart.after(mUntil)) {
            return null; // Finish without creating the engine
        }

        engine.setStartDateTime(mDtStart);
        engine.setFrequency(FREQValue[mFrequencyIndex], mInterval);
        engine.setWeekStart(CALDay[mWeekStartIndex]);

        if (mByMonthForCalendar != null) {
            engine.setByMonth(mByMonthForCalendar);
        }
        if (mByWeekNo != null) {
            engine.setByWeekNo(mByWeekNo);
        }
        if (mByYearDay != null) {
            engine.setByYearDay(mByYearDay);
        }
        if (mByMonthDay != null) {
            engine.setByMonthDay(mByMonthDay);
        }
        if (mByDay != null) {
            engine.setByDay(mByDayForCalendar, mByDayOrdinals);
        }
        if (mByHour != null) {
            engine.setByHour(mByHour);
        }
        if (mByMinute != null) {
            engine.setByMinute(mByMinute);
        }
        if (mBySecond != null) {
            engine.setBySecond(mBySecond);
        }
        if (mBySetPos != null) {
            engine.setBySetPosition(mBySetPos);
        }
        if (mCount > 0) {
            engine.setCount(mCount);
        }
        if (mUntil != null) {
            engine.setUntilDateTime(mUntil);
        }
        // Index 1 in RULEType is EXRULE.
        if (mRuleTypeIndex == 1) { // EXRULE
            engine.excludeImplicitDTSTART();
        }
        return engine;
    }

    /** The rule is a typical timezone rule from vtimezone */
    public boolean isATypicalTimeZoneRule() {
        // Matches the usual shape of a VTIMEZONE transition such as
        // "FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU": RRULE, yearly, interval 1, no end, one month and one
        // weekday carrying exactly one ordinal, and no other BY parts.
        if (mRuleTypeIndex == 0 &&
                mFrequencyIndex >= 0 &&
                FREQValue[mFrequencyIndex] == 0 && // YEARLY
                mInterval == 1 &&
                mUntil == null &&
                mCount == -1 &&
                mByMonthForCalendar != null &&
                    mByMonthForCalendar.length == 1 &&
                mByWeekNo == null &&
                mByYearDay == null &&
                mByMonthDay == null &&
                mByDayForCalendar != null &&
                    mByDayForCalendar.length == 1 &&
                mByDayOrdinals != null &&
                    mByDayOrdinals.length == 1 &&
                    mByDayOrdinals[0] != null &&
                        mByDayOrdinals[0].length == 1 &&
                mByHour == null &&
                mByMinute == null &&
                mBySecond == null &&
                mBySetPos == null) {
                    return true;
        }
        return false;
    }

    /** Get a clone of the BYMONTH for Calendar int values */
    public int[] getByMonthForCalendar() {
        if (mByMonthForCalendar != null) {
            return (int[])mByMonthForCalendar.clone();
        }
        return null;
    }

    /** Get a clone of the BYDAY for Calendar int values */
    public int[] getByDayForCalendar() {
        if (mByDayForCalendar != null) {
            return (int[])mByDayForCalendar.clone();
        }
        return null;
    }

    /** Get a clone of the BYDAY ordinals Calendar.DAY_OF_WEEK_MONTH */
    public int[][] getByDayOrdinals() {
        int[][] ordinals;
        int i;

        if (mByDayOrdinals != null) {
            // clone() on the outer array copies only its references, so each inner array is cloned
            // as well to keep callers from changing this rule's ordinals.
            ordinals = (int[][])mByDayOrdinals.clone();
            for (i = 0; i < ordinals.length; i++) {
                ordinals[i] = mByDayOrdinals[i] == null ? null : (int[])mByDayOrdinals[i].clone();
            }
            return ordinals;
        }
        return null;
    }

    /** Get the COUNT rule value, returns -1 if not defined */
    public int getCount() {
        return mCount;
    }

    /** Remove the COUNT value */
    public void removeCount() {
        mCount = -1;
    }

    /** Get the UNTIL rule value, returns null if not defined */
    public Time getUntilDateTime() {
        if (mUntil != null) {
            long l = mUntil.getTimeInMillis();
            return Time.calTimeFromLong(l, null);
        }
        return null;
    }

    /** Set the DTSTART value */
    public void setStartDateTime(Calendar dtstart) {
        mDtStart = dtstart;
    }

    /** Set the UNTIL value */
    public void setUntilDateTime(Time until) {
        if (until == null) {
            mUntil = null;
            return;
        }
        
        if (mUntil == null) {
            // The existing Calendar is reused when present, so a Calendar handed out earlier sees
            // the new time.
            mUntil = Calendar.getInstance();
        }
        mUntil.setTimeInMillis(until.toUTCMillis());
    }
}
