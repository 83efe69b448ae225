package st.ata.mc.calendar;

/**
 * Thrown when the text of an iCalendar value (a date-time, a duration, a period) does not have
 * its form.
 */
public class InvalidFormatException extends Exception {

    /**
     * This is a checked exception, so every caller of a parser must handle text that does not
     * parse.
     */
    public InvalidFormatException(String message) {
        super(message);
    }
}
