/*
 * Reads VEVENT components one at a time from an iCalendar stream through a Parser. nextEvent skips
 * entities until it reaches BEGIN:VEVENT, then getComponent collects properties recursively until
 * the matching END, turning nested BEGIN blocks into subcomponents. Parse errors on single
 * entities are logged and skipped, while I/O errors are logged and end the read with null.
 */
package st.ata.mc.calendar;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import st.ata.util.X;

public class EventStream {
    private static Logger LOGGER = Logger.getLogger(classForName("st.ata.mc.calendar.EventStream").getName());
    private final Parser mParser;

    /**
     * Returns null for a null stream or when opening the Parser throws an IOException, which is
     * logged.
     */
    public static EventStream getInstance(InputStream in) {
        if (in == null) {
            return null;
        }

        try {
            return new EventStream(in);
        } catch (IOException ioe) {
            LOGGER.warning(X.getFullDescription(ioe));
        }

        return null;
    }

    private EventStream(InputStream in) throws IOException {
        mParser = new Parser(in);
    }

    /**
     * Each call continues from where the previous one stopped, so repeated calls walk through the
     * events in order; null means no further event or an I/O failure.
     */
    public Event nextEvent() {
        try {
            for (ParsedEntity pe = getParsedEntity(); pe != null; pe = getParsedEntity()) {
                if (pe.name.equals("BEGIN") &&
                    pe.value.equals("VEVENT")) {
                    return getEvent();
                }
            }
        } catch (IOException ioe) {
            LOGGER.warning(X.getFullDescription(ioe));
        }

        return null;
    }

    private Event getEvent() throws IOException {
        Component c = getComponent("VEVENT");
        return c == null ? null : new Event(c);
    }

    /**
     * Returns null when the entities run out before END with the same name. A nested BEGIN
     * recurses, and its whole block, including its END, is consumed before reading continues.
     * Entities that Property.newInstance cannot turn into a property are dropped.
     */
    private Component getComponent(String name) throws IOException {
        Component result = new Component(name);
        for (ParsedEntity pe = getParsedEntity();
            pe != null;
            pe = getParsedEntity()) {
            if (pe.name.equals("END") && pe.value.equals(name)) {
                return result;
            }

            if (pe.name.equals("BEGIN")) {
                result.addComponent(getComponent(pe.value));
                continue;
            }

            Property p = Property.newInstance(pe);
            if (p != null) {
                result.addProperty(p);
            }
        }

        return null;
    }

    /**
     * Retries after each ParseException, so a malformed entity is logged and skipped. Only an
     * IOException or a value returned by the parser, including null, leaves the loop.
     */
    private ParsedEntity getParsedEntity() throws IOException {
        for (;;) {
            try {
                return mParser.nextEntity();
            } catch (ParseException pe) {
                LOGGER.warning(X.getFullDescription(pe));
            }
        }
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
