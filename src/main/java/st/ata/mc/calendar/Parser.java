/*
 * Turns a UTF-8 stream into ParsedEntity objects, one per logical line. nextEntity runs a
 * line-break state machine that counts lines and joins a line to the previous one when it starts
 * with a space or tab, dropping that character; every other character goes to processChar, which
 * splits the line into name, parameters and value inside a ParseState. One character of lookahead
 * is kept in mChar, so an entity ends only when the first character of the next line is seen, and
 * that character begins the next call. After a ParseException the rest of the bad entity is
 * skipped first.
 */
package st.ata.mc.calendar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads one content entity per nextEntity call from a UTF-8 stream. It unfolds lines that
 * continue with a leading space or tab.
 */
public class Parser {

    private final Reader mIn;
    /**
     * Lookahead: the next character not yet handled, or -1 once the stream is exhausted or closed.
     */
    private int mChar;
    /**
     * The line of the character in mChar, counted from 1 and used in ParseException messages.
     */
    private int mLineNumber;

    /*
     * EOF is assigned to mChar and #read() returns -1 if the end of stream is reached.
     */
    private final int LST_NORMAL = 1; // Ordinary line
    private final int LST_CR = 2; // Carriage return just read
    private final int LST_CRLF = 3; // Carriage return and newline just read
    private final int LST_LF = 4; // Newline just read

    public Parser(InputStream in) throws IOException {
        if (in == null) {
            throw new NullPointerException();
        } else {
            mIn = new InputStreamReader(in, "UTF-8");
            // Primes the lookahead so each nextEntity call starts with one character already read;
            // an empty stream leaves -1, so the first call returns null.
            mChar = mIn.read();
            mLineNumber = 1;
        }
    }

    /**
     * Position inside a logical line: the name before the first ';' or ':', a parameter name up to
     * '=', a parameter value up to ';' or ':', then the value.
     */
    private static final int PST_NAME = 1;

    private static final int PST_PARAM_NAME = 2;

    private static final int PST_PARAM_VALUE = 3;

    private static final int PST_VALUE = 4;

    private static class ParseState {

        public String name;

        public ArrayList params;

        public String value;

        public StringBuffer buffer;

        public int state;

        String paramName;

        public boolean inQuote;

        public ParseState() {
            name = null;
            params = new ArrayList();
            value = null;
            buffer = new StringBuffer();
            state = PST_NAME;
            inQuote = false;
        }

        /**
         * True while nothing of the entity has been read, so line breaks before it are skipped
         * instead of ending an empty entity.
         */
        public boolean isEmpty() {
            return state == PST_NAME && buffer.length() == 0 && !inQuote;
        }

    }

    public ParsedEntity nextEntity() throws IOException, ParseException {
        if (mChar == -1) {
            return null;
        } else {
            int state = LST_NORMAL;
            ParseState pst = new ParseState();
            do {
                switch (state) {
                // A CR with no LF after it falls through and is handled like LF, so CR, LF and
                // CRLF each end exactly one line.
                case LST_CR:
                    if (mChar == '\n') {
                        state = LST_CRLF;
                        break;
                    }
                case LST_CRLF:
                case LST_LF:
                    // Runs when the first character after the break is seen; a space or tab there
                    // folds the lines and is dropped. For example, SUMMARY:ab, CRLF, then " c"
                    // gives the value abc.
                    ++mLineNumber;
                    if (mChar == ' ' || mChar == 9) { // Ascii space or horizontal tab
                        state = LST_NORMAL;
                        break;
                    } else if (!pst.isEmpty()) {
                        // mChar is not consumed here; it stays as the first character of the next
                        // call.
                        return getEntity(pst);
                    }
                    state = LST_NORMAL;
                    // The first character of the new line is handled as ordinary input
                case LST_NORMAL:
                    if (mChar == '\r') {
                        state = LST_CR;
                    } else if (mChar == '\n') {
                        state = LST_LF;
                    } else {
                        try {
                            processChar(pst, (char) mChar);
                        } catch (ParseException e) {
                            // The rest of the entity, folded lines included, is skipped, so the
                            // next call starts with the first character of the next one.
                            int last = mChar;
                            // Stops on the first character after a CR or LF that is not a space,
                            // tab or LF; only LF advances mLineNumber, so CRLF counts once.
                            while ((mChar = mIn.read()) != -1 && !((last == '\r' || last == '\n')
                                    && mChar != ' ' && mChar != 9 && mChar != '\n')) {
                                if (mChar == '\n') ++mLineNumber;
                                last = mChar;
                            }
                            throw e;
                        }
                    }
                    break;
                }
            } while ((mChar = mIn.read()) != -1);
            mIn.close();

            if (pst.isEmpty()) {
                return null;
            } else {
                if (pst.state != PST_VALUE) {
                    throwParseException("Unexpcted end of stream");
                }
                return getEntity(pst);
            }
        }
    }

    public void close() throws IOException {
        mChar = -1;
        mIn.close();
    }

    /**
     * Whatever is left in the buffer becomes the value; a line that never reached its ':' raises a
     * ParseException instead.
     */
    private ParsedEntity getEntity(ParseState pst) throws ParseException {
        if (pst.state != PST_VALUE) {
            throwParseException("Unreconized input " + pst.state);
        }
        pst.value = pst.buffer.toString();
        ParsedEntity pe = new ParsedEntity(pst.name, (Parameter[]) pst.params
                .toArray(new Parameter[0]), pst.value);
        return pe;
    }

    private void processChar(ParseState pst, char c) throws ParseException {
        // Quotes are not kept, so ;TZID="A:B": yields the parameter value A:B with its colon.
        // Inside the value, quotes are ordinary characters.
        if (pst.state != PST_VALUE && (c == '\"')) { // Drop quotes outside of values
            pst.inQuote = !pst.inQuote;
            return;
        }

        if (!pst.inQuote) {
            switch (pst.state) {
            case PST_NAME:
                if (c == ':' || c == ';') {
                    String name = pst.buffer.toString().trim();
                    if (name.length() == 0) {
                        throwParseException("Empty property name");
                    }
                    pst.name = name;
                    pst.buffer.setLength(0);
                    pst.state = c == ':' ? PST_VALUE : PST_PARAM_NAME;
                    return;
                }
                break;

            case PST_PARAM_NAME:
                if (c == '=') {
                    String pname = pst.buffer.toString().trim();
                    if (pname.length() == 0) {
                        throwParseException("Empty parameter name");
                    }
                    pst.paramName = pname;
                    pst.buffer.setLength(0);
                    pst.state = PST_PARAM_VALUE;
                    return;
                }
                break;

            case PST_PARAM_VALUE:
                if (c == ':' || c == ';') {
                    String pvalue = pst.buffer.toString().trim();
                    if (pvalue.length() == 0) {
                        throwParseException("Empty parameter value");
                    }
                    pst.params.add(new Parameter(pst.paramName, pvalue));
                    pst.buffer.setLength(0);
                    pst.state = c == ':' ? PST_VALUE : PST_PARAM_NAME;
                    return;
                }
            }
        }

        // Append character
        pst.buffer.append(c);
    }

    private void throwParseException(String s) throws ParseException {
        throw new ParseException(mLineNumber, s);
    }
}
