/*
 * A checked parse error whose message ends with the line number.
 */
package st.ata.mc.calendar;

public class ParseException extends Exception {

    public ParseException(int lineNumber, String message) {
        super(message + " at line " + lineNumber);
    }
}
