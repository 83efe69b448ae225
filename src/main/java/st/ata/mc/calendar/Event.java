/*
 * Wraps one parsed VEVENT component and reads and edits its iCalendar properties (times, duration,
 * rules, attendees, organizer and refinement times). Each constructed event is normalized by
 * fixup, which clamps UNTIL values to DTSTART and moves DTSTART onto the first rule occurrence.
 * Occurrences are produced by getRecurrenceEngine, which combines RRULE, RDATE, EXRULE and EXDATE.
 * getSyntheticIterator wraps that engine in RecurrenceIterator to yield start and end pairs inside
 * a range, skipping instances listed as refinements. save stores the event in a DocumentStore and
 * remembers its docid and store, so that the next save can carry over the document's tags.
 */
package st.ata.mc.calendar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.mc.appl.DocumentStore;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.LongArrays;
import st.ata.util.LongVector;

public class Event {
    /**
     * The logger is resolved through classForName, which turns a missing class into a
     * NoClassDefFoundError while the class is being initialized.
     */
    private static Logger LOGGER = Logger.getLogger(classForName("st.ata.mc.calendar.Event").getName());
    private final Component mEvent;

    protected static final byte[] CRLF = "\r\n".getBytes();

    private static final String DOCTYPE = "doctype";
    private static final String EVENT = "event";
    private static final String DOCID = "docid";

    /**
     * Document id from the last save(DocumentStore), or null before the first save; mDS is the
     * store it was saved to.
     */
    private String mDocid;
    private DocumentStore mDS;

    /**
     * One concrete occurrence, as UTC milliseconds for its start and its start plus the event
     * duration.
     */
    public static class SyntheticEvent {
        public final long start;
        public final long end;

        public SyntheticEvent(long s, long e) {
            start = s;
            end = e;
        }
    }

    public final int CLASS_PUBLIC = 0;
    public final int CLASS_PRIVATE = 1;
    public final int CLASS_CONFIDENTIAL = 2;

    public final int STATUS_TENTATIVE = 0;
    public final int STATUS_CONFIRMED = 1;
    public final int STATUS_CANCELLED = 2;

    /**
     * Only VEVENT components are accepted, and fixup runs at once, so every Event is normalized
     * before any caller reads it.
     */
    Event(Component event) {
        if (!event.getName().equals("VEVENT")) {
            throw new IllegalArgumentException("Not a VEVENT component");
        }
        mEvent = event;
        fixup();
    }

    /**
     * Only recurring events with a DTSTART are touched. UNTIL values are clamped first so that no
     * rule ends before it starts. Then, if the first rule occurrence (found without exclusions) is
     * not DTSTART, DTSTART moves onto it; setStartDate keeps the duration. A first occurrence of 0
     * means none was found, and DTSTART is left as it is.
     */
    private void fixup() {
        if (isRecurrence() && getStartDate() != null) {
            adjustUntilFields();
            long first = getFirstOccurrence(false);
            long start = getStartDate().toUTCMillis();
            if (first > 0 && (first != start)) {
                setStartDate(first);
            }
        }
    }

    private void adjustUntilFields() {
        adjustUntilFields("RRULE");
        adjustUntilFields("EXRULE");
    }

    /**
     * Any UNTIL earlier than DTSTART is replaced by DTSTART itself, for each rule of value kind
     * 2003 under this property name. Rules that have no UNTIL are left unchanged.
     */
    private void adjustUntilFields(String name) {
        Property pp[] = mEvent.getProperties(name);
        if (pp != null) {
            Time tstart = getStartDate();
            long lstart = tstart.toUTCMillis();
            for (int i = 0; i < pp.length; i++) {
                Property p = pp[i];
                if (p.getValueKind() == 2003) {
                    RepeatRule r = p.getValue().recurrence();
                    Time tUntil = r.getUntilDateTime();
                    if (tUntil != null) {
                        if (tUntil.toUTCMillis() < lstart) {
                            r.setUntilDateTime(tstart);
                        }
                    }
                }
            }
        }
    }

    /**
     * The engine is unbounded here (end is Long.MAX_VALUE), so no UNTIL is imposed on the rules; 0
     * stands for "no occurrence".
     */
    private long getFirstOccurrence(boolean includeDtStart) {
        RecurrenceEngine re = getRecurrenceEngine(0, Long.MAX_VALUE, includeDtStart);
        Calendar c = re.getNextRecurrence();
        return c == null ? 0 : c.getTimeInMillis();
    }

    /**
     * Returns null, with a warning, unless the parse yields exactly one root component and that
     * component is a VCALENDAR or a VEVENT. For a VCALENDAR the result is whatever its getCalEvent
     * returns.
     */
    public static Event fromStream(InputStream iCal) throws IOException {
        Builder b = new Builder();
        Component[] c = b.parse(iCal);

        // We should have one root component.  That component should be either
        // a calendar object, in which case there should be one event in it
        // presumably or an event
        if (c.length == 1) {
            Component event = c[0];
            String name = event.getName();
            if (name.equals("VCALENDAR")) {
                CalendarObject cal = new CalendarObject(event);
                Event e = cal.getCalEvent();
                return e;
            }
            if (name.equals("VEVENT")) {
                return new Event(event);
            }
        }
        LOGGER.warning("Returning null");
        return null;
    }

    public int getPropertyCount() {
        return mEvent.getPropertyCount();
    }

    /**
     * Yields a SyntheticEvent for each occurrence that ends after start and starts by end.
     * Occurrences that have a refinement time are left out, because the refinement stands for
     * that instance.
     */
    public Iterator getSyntheticIterator(long start, long end) {
        // The engine is bounded only at end; the RecurrenceIterator applies the range start by
        // dropping occurrences that end at or before it.
        RecurrenceEngine re = getRecurrenceEngine(start, end, true);

        // Without a recurrence engine there are no occurrences to iterate
        if (re == null) {
            return new Iterator() {
                public void remove() {
                    throw new UnsupportedOperationException();
                }
                public boolean hasNext() {
                    return false;
                }
                public Object next() {
                    return null;
                }
            };
        }

        // Refinement times are read here from each value's time, in UTC milliseconds; the iterator
        // matches them exactly against occurrence times truncated to whole seconds.
        Property p = mEvent.getFirstProperty("X-BLOOMBA-REFINEMENT");
        long[] refinements;

        if (p != null) {
            Value[] vv = p.getValues();
            refinements = new long[vv.length];
            for (int i = 0; i < vv.length; i++) {
                refinements[i] = vv[i].timeValue().toUTCMillis();
            }
        } else {
            refinements = new long[0];
        }

        // With no DURATION and no DTEND the duration is 0, so each synthetic event has start equal
        // to end.
        Duration d = getDuration();
        return new RecurrenceIterator(re, d != null ? d.durationTypeToLong() : 0, refinements, start);
    }

    /**
     * Builds an engine for DTSTART's rules and RDATEs, less its EXRULEs and EXDATEs, that is
     * bounded by end; without includeDtStart it leaves the exclusions out. Returns null when
     * DTSTART is missing or when end is at or before DTSTART, but an end of -1 skips that check.
     * Long.MAX_VALUE means unbounded.
     */
    private RecurrenceEngine getRecurrenceEngine(long start, long end, boolean includeDtStart) {
        // If we do not have a DTSTART, we have bogus data
        Time ds = getDateStart();
        if (ds == null) {
            return null;
        }
        // The UNTIL cap used for unbounded rules is built only for a positive, finite end; for
        // example, end 5000 gives a Time at 5000 ms, while 0 or Long.MAX_VALUE gives null.
        Time tend = end > 0 && end != Long.MAX_VALUE ? Time.calTimeFromLong(end, null) : null;

        long dtstart = ds.toUTCMillis();
        if ((end != -1) && (end <= dtstart)) {
            return null;
        }
        // The rules repeat in UTC from a UTC DTSTART, else in the default zone.
        TimeZone zone = ds.isUtc() ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        RecurrenceEngine re = new RecurrenceEngine(includeDtStart);
        RepeatRule[] rRules = getRepeatRules();
        
        for (int i = 0; i < rRules.length; i++) {
            // A copy of each rule is anchored at DTSTART before it is added, so that neither this
            // nor the UNTIL change below reaches the rule of the event's property.
            RepeatRule rRule = (RepeatRule) rRules[i].clone();
            Calendar c = new GregorianCalendar(zone);
            c.setTimeInMillis(dtstart);
            rRule.setStartDateTime(c);

            // Bound open-ended rules by the end of the range
            if (end != Long.MAX_VALUE) {
                Time te = rRule.getUntilDateTime();
                // A rule is capped only when it has no UNTIL or its UNTIL lies after end, and then
                // only if it also has no positive COUNT.
                if (te == null || te.toUTCMillis() > end) {
                    // We have a terminating condition conveniently placed
                    // further into the future than our boundary
                    int count = rRule.getCount();
                    if (count <= 0) {
                        // There is no count to terminate us
                        // so close the end
                        rRule.setUntilDateTime(tend);
                    } else {
                        // We have a defined end condition in the rule
                        // so we do not need to fix it up because it will kick
                        // in sooner
                    }
                }
            }
            re.addRRule(rRule);
        }

        // Every value of every RDATE property is added as an extra instance.
        long[] rdates = getTimes("RDATE");
        if (rdates.length > 0) {
            re.addRDates(rdates, null);
            // DTSTART is the first instance of the set the RDATEs add to.
            re.addRDates(new long[] {dtstart}, null);
        }
        // fixup asks where the rules start, which the exclusions do not change.
        if (!includeDtStart) {
            return re;
        }

        RepeatRule[] eRules = getExRules();
        for (int i = 0; i < eRules.length; i++) {
            RepeatRule eRule = (RepeatRule) eRules[i].clone();
            Calendar c = new GregorianCalendar(zone);
            c.setTimeInMillis(dtstart);
            eRule.setStartDateTime(c);
            // To restrict only the bounds of the end of the calendar range
            Time eu = eRule.getUntilDateTime();
            if (tend != null && (eu == null || eu.toUTCMillis() > end)) {
                // Exclusion rules are capped at the range end when one exists, unless their own
                // UNTIL is earlier.
                eRule.setUntilDateTime(tend);
            }

            re.addExRule(eRule);
        }

        // EXDATE values are applied only on the path that includes exclusions.
        long[] exdates = getTimes("EXDATE");
        if (exdates.length > 0) {
            re.addExDates(exdates, null);
        }

        return re;
    }

    /** The times of the values of every property of that name. */
    private long[] getTimes(String name) {
        // An absent property yields an empty array; several properties of the same name are
        // concatenated in the order they are stored.
        Property[] pp = mEvent.getProperties(name);
        LongVector v = new LongVector();
        for (int i = 0; pp != null && i < pp.length; i++) {
            Value[] vv = pp[i].getValues();
            for (int j = 0; j < vv.length; j++) {
                v.addElement(vv[j].timeValue().toUTCMillis());
            }
        }
        return v.getElements();
    }
        

    private void fixUp(List data) {
        long[] refinements = getRefinements();

        if (refinements != null) {
            for (int i = 0; i < refinements.length; i++) {
                if (data.contains(new Long(refinements[i]))) {
                    data.remove(new Long(refinements[i]));
                }
            }
        }
    }

    /**
     * Unlike getSyntheticIterator, this parses each value's string form. A value that fails to
     * parse is skipped, leaving 0 in its slot, so the array length always equals the number of
     * values.
     */
    public long[] getRefinements() {
        Property p = mEvent.getFirstProperty("X-BLOOMBA-REFINEMENT");
        if (p == null) {
            return new long[0];
        }

        Value[] r = p.getValues();
        long[] lrefinements = new long[r.length];
        for (int i = 0; i < r.length; i++) {
            try {
                lrefinements[i] = Time.calTimeFromString(r[i].stringValue(), null).toUTCMillis();
            } catch (InvalidFormatException ife) {
                // We allow ourselves to just ignore this value if it does
                // not parse and we should probably make some noise about it
            }
        }

        return lrefinements;
    }

    public String toString() {
        return mEvent.toString();
    }

    public Organizer getOrganizer () {
        Property org = mEvent.getFirstProperty("ORGANIZER");
        if (org != null) {
            return new Organizer(org);
        }

        return null;
    }

    public String getUid() {
        return mEvent.getTextValue("UID");
    }

    public String getTransperancy() {
        return mEvent.getTextValue("TRANSP");
    }

    public Time getDateStart() {
        Property p = mEvent.getFirstProperty("DTSTART");
        return p != null ? p.getValue().timeValue() : null;
    }

    /**
     * An explicit DURATION takes precedence; if its value is not of kind 2011 the result is null,
     * and DTEND is not consulted. Otherwise the duration is DTEND minus DTSTART. For example, an
     * all-day event whose start and end both fall on the same date gives a diff of 0, which
     * becomes 86400000 ms.
     */
    public Duration getDuration() {
        Property p = mEvent.getFirstProperty("DURATION");
        if (p != null) {
            Value v = p.getValue();
            if (v.kind() == 2011) {
                return v.durationValue();
            }
        } else {
            Time ts = getDateStart();
            Time te = getDateEnd();
            if (ts != null && te != null) {
                long diff = te.toUTCMillis() - ts.toUTCMillis();
                if (ts.isDate() && te.isDate() && ts.equals(te)) {
                    // An all-day event whose start and end dates are equal lasts one day
                    diff += 86400000L;
                }

                return Duration.calDurationFromLong(diff);
            }
        }

        return null;
    }

    public long getDurationInMillis() {
        Duration d = getDuration();
        return d == null ? 0 : d.durationTypeToLong();
    }

    /**
     * If Property.newInstance returns null, nothing is added, but DTEND is still removed.
     */
    public void setDuration(Duration d) {
        Property p = mEvent.getFirstProperty("DURATION");
        if (p == null) {
            p = Property.newInstance("DURATION", d.toString());
            if (p != null) {
                mEvent.addProperty(p);
            }
        } else {
            p.setValue(new Value(d));
        }
        // DURATION now defines the end, so drop DTEND
        mEvent.removeProperty("DTEND");
    }

    public String getDescription() {
        return mEvent.getTextValue("DESCRIPTION");
    }

    public boolean hasAlarm() {
        return mEvent.getFirstComponent("VALARM") != null;
    }

    public String getSummary() {
        return mEvent.getTextValue("SUMMARY");
    }

    public RepeatRule[] getRepeatRules() {
        return getRepeatRules("RRULE");
    }

    public String getReccurenceID() {
        return mEvent.getTextValue("RECURRENCE-ID");
    }

    /**
     * DTEND wins. Otherwise the end is DTSTART plus the duration; for example, DTSTART 1000000
     * with a one-hour DURATION gives 4600000.
     */
    public Time getDateEnd() {
        Property p = mEvent.getFirstProperty("DTEND");
        if (p != null) {
            return p.getValue().timeValue();
        }

        Property dp = mEvent.getFirstProperty("DURATION");
        if (dp != null) {
            Value v = dp.getValue();
            if (v.kind() == 2011) {
                Duration d = v.durationValue();
                if(d != null) {
                    Time t = getDateStart();
                    return t == null ? null : Time.calTimeFromLong(t.toUTCMillis()+getDuration().durationTypeToLong());
                }
            }
        }

        return null;
    }

    public RepeatRule[] getExRules() {
        return getRepeatRules("EXRULE");
    }

    public String getLocation() {
        return mEvent.getTextValue("LOCATION");
    }

    public Time getDateStamp() {
        Property p = mEvent.getFirstProperty("DTSTAMP");
        return p == null ? null :p.getValue().timeValue();
    }

    public String getCategories() {
        return mEvent.getTextValue("CATEGORIES");
    }

    public Attendee[] getAttendees() {
        Property[] propAttendees = mEvent.getProperties("ATTENDEE");

        if (propAttendees != null) {
            Attendee[] attendees = new Attendee[propAttendees.length];

            for (int i = 0; i < propAttendees.length; i++) {
                Value val = propAttendees[i].getValue();
                val.stringValue();
                attendees[i] = new Attendee(propAttendees[i]);
            }

            return attendees;
        } else {
            return null;
        }
    }

    /**
     * Appends one ATTENDEE property per entry, with value kind 2009 and the attendee's parameters.
     * Existing ATTENDEE properties are not removed.
     */
    public void setAttendees (Attendee[] a) {
        Property[] propAttendee = new Property[a.length];
        for (int i = 0; i<propAttendee.length; i++) {
            Value v = new Value(2009, a[i].getCUID());
            propAttendee[i] = new Property("ATTENDEE", v);
            propAttendee[i].addParameters(a[i].getParameters());

            mEvent.addProperty(propAttendee[i]);
        }

    }

    /**
     * An existing ORGANIZER keeps its old parameters and gains the new ones, and its value becomes
     * the organizer's email id.
     */
    public void setOrganizer (Organizer organizer) {
        Property org = mEvent.getFirstProperty("ORGANIZER");
        if (org == null) {
            org = Property.newInstance("ORGANIZER", organizer.getParameters(), organizer.getEmailID());
            if (org != null) {
                mEvent.addProperty(org);
            }
        } else {
            org.addParameters(organizer.getParameters());
            Value v = new Value(2009, organizer.getEmailID());
            org.setValue(v);
        }
    }

    /**
     * True only when both DTSTART and DTEND exist and both are date-only; an event whose length
     * comes from DURATION never counts as all-day.
     */
    public boolean isAllDayEvent () {

        Property propSt = mEvent.getFirstProperty("DTSTART");
        Property propEnd = mEvent.getFirstProperty("DTEND");

        if ((propSt != null) && (propEnd != null)) {
            Value valSt = propSt.getValue();
            Time tSt = valSt.timeValue();

            Value valEnd = propEnd.getValue();
            Time tEnd = valEnd.timeValue();

            return (tSt.isDate() && tEnd.isDate());
        } else {
            return false;
        }
    }

    /**
     * Tags are read from the previously used store under the old docid before saving, so they
     * carry over. The old docid is put into the list so the save can refer to it. The returned
     * docid and this store become the basis for the next save.
     */
    public String save(DocumentStore ds) {
        AList alist = new HashtableAList();

        alist.putString(DOCTYPE, "calendar");
        alist.putObject(EVENT, this);
        String[] tags = mDocid != null ? mDS.getTags(mDocid) : new String[0];
        if (mDocid != null) {
            alist.putString(DOCID, mDocid);
        }
        mDocid = ds.saveDoc(alist, tags);
        mDS = ds;
        return mDocid;
    }
    
    public Alarm getAlarm () {
        Component a = mEvent.getFirstComponent("VALARM");
        return a != null ? new Alarm(a) : null;
    }

    public String removeCategories() {
        String cat = mEvent.getTextValue("CATEGORIES");
        mEvent.removeProperty("CATEGORIES");
        return cat;
    }

    public void save(Writer w) throws IOException {
        mEvent.save(w);
    }

    /**
     * Removing the match at index i copies the values before and after it into an array one
     * shorter. For example, with 3 values and i = 1, nvv[0] = vv[0] and nvv[1] = vv[2]. Returns
     * rid on a match and null otherwise.
     */
    public String removeRefinement(String rid) {
        Property p = mEvent.getFirstProperty("X-BLOOMBA-REFINEMENT");

        if (p != null) {
            Value[] vv = p.getValues();
            for (int i = 0; i < vv.length; i++) {
                if (vv[i].equals(rid)) {
                    Value[] nvv = new Value[vv.length - 1];
                    System.arraycopy(vv, 0, nvv, 0, i);
                    System.arraycopy(vv, i + 1, nvv, i, nvv.length-i);
                    p.setValues(nvv);
                    return rid;
                }
            }
        }

        return null;
    }

    /**
     * The rid is parsed as a value of kind 2024. It is rejected (false) when it is null, when it
     * is already present, or when it fails to parse, which is also logged. When there is no
     * refinement property yet, one is created holding just this value.
     */
    public boolean addRefinement(String rid) {
        if (rid != null) {
            try {
                Value v = Value.valueFromString(2024, rid);
                Property p = mEvent.getFirstProperty("X-BLOOMBA-REFINEMENT");
                if (p != null) {
                    Value[] vv = p.getValues();
                    boolean addSuccessful = true;
                    for (int i = 0; i < vv.length; i++) {
                        if (vv[i].equals(v)) {
                            addSuccessful = false;
                            break;
                        }
                    }
                    // append time to last array element
                    if (addSuccessful) {
                        Value[] nvv = new Value[vv.length + 1];
                        System.arraycopy(vv, 0, nvv, 0, vv.length);
                        nvv[vv.length] = v;
                        p.setValues(nvv);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    p = new Property("X-BLOOMBA-REFINEMENT", v);
                    mEvent.addProperty(p);
                    return true;
                }
            } catch (InvalidFormatException ife) {
               // An invalid time is logged and otherwise ignored
               LOGGER.warning("Invalid format for refinement: " + rid);
            }
        }

        return false;
    }

    /**
     * The bytes come from String.getBytes(), so the platform default charset is used.
     */
    public InputStream toStream() {
        return new ByteArrayInputStream(toString().getBytes());
    }

    /**
     * Counts characters of the text form, not bytes.
     */
    public int size() {
        return toString().length();
    }

    /**
     * Only values of kind 2003 become rules. The result is never null: an absent property gives an
     * empty array.
     */
    RepeatRule[] getRepeatRules(String property) {
        Property p[] = mEvent.getProperties(property);
        if (p != null && p.length > 0) {
            List rules = new Vector();
            for (int i = 0; i < p.length; i++) {
                Value c = p[i].getValue();
                if (c.kind() == 2003) {
                    RepeatRule r = c.recurrence();
                    rules.add(r);
                }
            }
            return (RepeatRule[]) rules.toArray(new RepeatRule[0]);
        }
        return new RepeatRule[0];
    }

    /**
     * The duration is read before DTEND and the rule properties go, because it may be derived from
     * DTEND. When none can be found, the event lasts 900000 ms, that is 15 minutes. RECURRENCE-ID
     * is then set to DTSTART, so the single event is marked as one instance.
     */
    public void flatten() {
        // Flatten the recurrence into a single event
        if (isRecurrence()) {
            Duration d = getDuration();
            mEvent.removeProperty("RDATE");
            mEvent.removeProperty("RRULE");
            mEvent.removeProperty("EXDATE");
            mEvent.removeProperty("EXRULE");
            mEvent.removeProperty("X-BLOOMBA-REFINEMENT");
            mEvent.removeProperty("RECURRENCE-ID");
            if (d == null) {
                // Default to 15 minutes
                d = Duration.calDurationFromLong(900000L);
            }
            mEvent.removeProperty("DTEND");
            setDuration(d);

            Time t = getStartDate();    
            setRID(t);
        }
    }

    public Time getStartDate() {
        Property p = mEvent.getFirstProperty("DTSTART");
        return p == null ? null : p.getValue().timeValue();
    }

    /**
     * The duration is taken before DTSTART changes, because it may be DTEND minus DTSTART. Writing
     * it back as DURATION drops DTEND, so the end moves with the start. For example, start 1000000
     * and end 4600000 give 3600000; a new start of 2000000 then ends at 5600000. Any RECURRENCE-ID
     * receives the same new time.
     */
    public void setStartDate(long l) {
        Duration d = getDuration();
        Property p = mEvent.getFirstProperty("DTSTART");
        Time t = Time.calTimeFromLong(l, null);
        Value v = new Value(2024, t);
        if (p == null) {
            mEvent.addProperty(new Property("DTSTART", v));
        } else {
            p.setValue(v);
        }

        p = mEvent.getFirstProperty("RECURRENCE-ID");
        if (p != null) {
            p.setValue(v);
        }

        // Keep the same duration
        if (d != null) {
            setDuration(d);
        }
    }

    public void setRID(long rid) {
        Time t = Time.calTimeFromLong(rid, null);
        setRID(t);
    }

    public void setRID(Time t) {
        Property p = mEvent.getFirstProperty("RECURRENCE-ID");
        Value v = new Value(2024, t);
        if (p == null) {
            p = new Property("RECURRENCE-ID", v);
            mEvent.addProperty(p);
        } else {
            p.setValue(v);
        }
    }


    /**
     * Only RRULE and RDATE count; an event with just EXRULE or EXDATE is not a recurrence.
     */
    public boolean isRecurrence() {
        return mEvent.getFirstProperty("RRULE") != null ||
            mEvent.getFirstProperty("RDATE") != null;
    }

    public boolean isRefinement() {
        return mEvent.getFirstProperty("RECURRENCE-ID") != null;
    }

    /**
     * New dates are appended to the first EXDATE property, which is created when absent.
     */
    public void addExDate(long d) {
        Property p = mEvent.getFirstProperty("EXDATE");
        Time t = Time.calTimeFromLong(d, null);
        Value v = new Value(2024, t);
        if (p == null) {
            p = new Property("EXDATE", v);
            mEvent.addProperty(p);
        } else {
            p.addValue(v);
        }
    }

    /**
     * Ends the first RRULE at time: COUNT is removed and UNTIL is set to time. The result is -1
     * when there is no RRULE or the rule has no count (getCount below 0). Otherwise it is the
     * number of occurrences at or after time, or -1 if that number exceeds the old count.
     */
    public int terminateRecurrence(long time) {
        Property p = mEvent.getFirstProperty("RRULE");
        int result = -1;
        if (p != null) {
            Value v = p.getValue();
            if (v != null && v.kind() == 2003) {
                RepeatRule rr = v.recurrence();
                if (rr.getCount() >= 0) {
                    result = getCountBeyond(time, rr.getCount());
                }
                rr.removeCount();
                rr.setUntilDateTime(Time.calTimeFromLong(time, null));
            }
        }
        return result;
    }

    public int getRecurrenceCount() {
        Property p = mEvent.getFirstProperty("RRULE");
        if (p != null) {
            Value v = p.getValue();
            if (v != null && v.kind() == 2003) {
                RepeatRule rr = v.recurrence();
                return rr.getCount();
            }
        }
        return -1;
    }

    /**
     * The engine is unbounded (Long.MAX_VALUE), so counting stops only when the rules run out or
     * the count passes max. For example, with max 5, a sixth occurrence at or after time returns
     * -1.
     */
    private int getCountBeyond(long time, int max) {
        // recurrence engine is inclusive of time
        RecurrenceEngine re = getRecurrenceEngine(time, Long.MAX_VALUE, true);
        int result = 0;
        // Without a DTSTART there is no engine and no occurrence.
        if (re == null) {
            return result;
        }

        Calendar limit = Calendar.getInstance();
        limit.setTimeInMillis(time);
        Calendar nextRecurrence;
        while ((nextRecurrence = re.getNextRecurrence()) != null) {
            // Skip recurrences before the limit
            if (nextRecurrence.before(limit)) {
                continue;
            }

            if (++result > max) {
                return -1;
            }
        }

        return result;
    }

    public boolean isTransparent() {
        String tr = getTransperancy();
        // A missing TRANSP counts as transparent
        return tr == null || tr.equals("TRANSPARENT");
    }

    /**
     * Only a value of kind 2018 is examined: 3027 maps to confidential, 3026 to private, and any
     * other number to public. A missing or differently typed CLASS also gives public.
     */
    public int getClassification() {
        Property p = mEvent.getFirstProperty("CLASS");
        if (p != null) {
            Value v = p.getValue();
            if (v.kind() == 2018) {
                int n = v.intValue();
                return (n == 3027) ? CLASS_CONFIDENTIAL :
                        (n == 3026) ?  CLASS_PRIVATE : CLASS_PUBLIC;
            }
        }

        return CLASS_PUBLIC;
    }

    /**
     * For a value of kind 2007, 3028 maps to tentative, 3029 to confirmed, and every other number
     * to cancelled. A missing or differently typed STATUS gives tentative.
     */
    public int getStatus() {
        Property p = mEvent.getFirstProperty("STATUS");
        if (p != null) {
            Value v = p.getValue();
            if (v.kind() == 2007) {
                int n = v.intValue();
                return (n == 3028) ? STATUS_TENTATIVE :
                        (n == 3029) ?  STATUS_CONFIRMED : STATUS_CANCELLED;
            }
        }

        return STATUS_TENTATIVE;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * The iterator computes ahead by one: fill stores the next accepted occurrence in mNext,
     * hasNext reports it, and next hands it over and clears it. Once the engine is exhausted, next
     * returns null.
     */
    private static class RecurrenceIterator implements Iterator {
        SyntheticEvent mNext = null;
        private final RecurrenceEngine mEngine;
        private final long[] mRefinements;
        private final long mDuration;
        private final long mStart;
        public RecurrenceIterator(
            RecurrenceEngine re,
            long d,
            long[] r,
            long start) {
            mEngine = re;
            mRefinements = r;
            mDuration = d;
            mStart = start;
            // Sorted ascending because fill looks refinements up by binary search.
            LongArrays.sortAscending(mRefinements, 0, mRefinements.length);
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext() {
            fill();
            return mNext != null;
        }

        public Object next() {
            fill();
            Object result = mNext;
            mNext = null;
            return result;
        }

        private void fill() {
            if (mNext == null) {
                Calendar nextRecurrence;
                long l;
                int pos;
                // Skip occurrences that have a refinement, and those that end by the range start
                do {
                    if ((nextRecurrence = mEngine.getNextRecurrence()) == null) {
                        return;
                    }

                    l = nextRecurrence.getTimeInMillis();
                    // For example, 1234567 ms becomes 1234000, so occurrences that carry
                    // milliseconds can still match refinements stored in whole seconds.
                    l -= l%1000; // truncate to whole seconds

                    pos = LongArrays.binarySearchAscending(
                        mRefinements,
                        l,
                        0,
                        mRefinements.length);
                } while (pos >= 0 || l + mDuration <= mStart);

                mNext = new SyntheticEvent(l, l+mDuration);
            }
        }
    }
}
