package st.ata.mc.calendar;

/**
 * One value of a property, of a kind given by a CalConstants *_VALUE code: a Time, Duration,
 * Period, RepeatRule, Integer or the text itself.
 */
class Value {

    private final int mKind;
    private final Object mValue;

    Value(int kind, Object value) {
        mKind = kind;
        mValue = value;
    }

    Value(Duration d) {
        this(CalConstants.DURATION_VALUE, d);
    }

    /**
     * Parses the text of a value of this kind; kinds without a form of their own keep the text.
     * @throws InvalidFormatException if the text does not have the form of the kind
     */
    static Value valueFromString(int kind, String s) throws InvalidFormatException {
        switch (kind) {
        case CalConstants.RECUR_VALUE:
            RepeatRule r = new RepeatRule();
            r.parse(s);
            return new Value(kind, r);
        case CalConstants.DATETIME_VALUE:
        case CalConstants.DATE_VALUE:
        case CalConstants.DATETIMEDATE_VALUE:
        case CalConstants.TIME_VALUE:
            // Every date or time kind parses as floating, in the default zone.
            return new Value(kind, Time.calTimeFromString(s, null));
        case CalConstants.PERIOD_VALUE:
        case CalConstants.DATETIMEPERIOD_VALUE:
            // A text without a slash is a single date-time, not a period.
            return new Value(kind, s.indexOf('/') < 0 ? (Object) Time.calTimeFromString(s, null) : Period.calPeriodFromString(s));
        case CalConstants.DURATION_VALUE:
            return new Value(kind, Duration.durationFromString(s));
        case CalConstants.TRIGGER_VALUE:
            try {
                return new Value(kind, Duration.durationFromString(s));
            } catch (InvalidFormatException e) {
                // A trigger is tried as an offset first. When both forms fail, the date-time
                // exception is the one thrown.
                return new Value(kind, Time.calTimeFromString(s, null));
            }
        case CalConstants.INTEGER_VALUE:
            try {
                return new Value(kind, Integer.valueOf(s.trim()));
            } catch (NumberFormatException e) {
                // The error is turned into the one checked exception callers handle, with the text
                // as its message.
                throw new InvalidFormatException(s);
            }
        default:
            return new Value(kind, s);
        }
    }

    int kind() {
        return mKind;
    }

    /** The rule itself, so changes to it show in this value's text; null for other kinds. */
    RepeatRule recurrence() {
        return mValue instanceof RepeatRule ? (RepeatRule) mValue : null;
    }

    Time timeValue() {
        return mValue instanceof Time ? (Time) mValue : null;
    }

    Duration durationValue() {
        return mValue instanceof Duration ? (Duration) mValue : null;
    }

    Trigger triggerValue() {
        // A new Trigger is made each call around the same immutable value.
        return mValue instanceof Duration || mValue instanceof Time ? new Trigger(mValue) : null;
    }

    String stringValue() {
        return toString();
    }

    /** An INTEGER, or the CalConstants code of an enumerated word (-1 if unknown). */
    int intValue() {
        return mValue instanceof Integer ? ((Integer) mValue).intValue() : CalConstants.valueToEnum(mKind, toString());
    }

    int enumValue() {
        return intValue();
    }

    /** The iCalendar text of the value, unescaped. */
    public String toString() {
        return String.valueOf(mValue);
    }

    /** Equal to a Value or a String of the same text. */
    public boolean equals(Object o) {
        return (o instanceof Value || o instanceof String) && toString().equals(o.toString());
    }

    public int hashCode() {
        // The hash comes from the text, like equals.
        return toString().hashCode();
    }
}
