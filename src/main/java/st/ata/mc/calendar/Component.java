package st.ata.mc.calendar;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Vector;

/**
 * An iCalendar component (VCALENDAR, VEVENT, VALARM...): its name, its properties and its child
 * components, each in the order added. Names are compared ignoring case.
 */
class Component {

    private final String mName;
    private final Vector mProperties = new Vector();
    private final Vector mComponents = new Vector();

    Component(String name) {
        mName = name;
    }

    String getName() {
        return mName;
    }

    void addProperty(Property p) {
        mProperties.add(p);
    }

    void addComponent(Component c) {
        mComponents.add(c);
    }

    int getPropertyCount() {
        return mProperties.size();
    }

    /** The properties of this name in order, or null when there is none. */
    Property[] getProperties(String name) {
        Vector found = new Vector();
        for (Iterator i = mProperties.iterator(); i.hasNext();) {
            Property p = (Property) i.next();
            if (p.getName().equalsIgnoreCase(name)) {
                found.add(p);
            }
        }
        // Null, not an empty array, when no property has this name.
        return found.isEmpty() ? null : (Property[]) found.toArray(new Property[found.size()]);
    }

    Property getFirstProperty(String name) {
        Property[] pp = getProperties(name);
        return pp == null ? null : pp[0];
    }

    /** Removes every property of this name. */
    void removeProperty(String name) {
        for (Iterator i = mProperties.iterator(); i.hasNext();) {
            if (((Property) i.next()).getName().equalsIgnoreCase(name)) {
                // Removing through the iterator avoids a ConcurrentModificationException.
                i.remove();
            }
        }
    }

    /** The text of the first property of this name, or null. */
    String getTextValue(String name) {
        Property p = getFirstProperty(name);
        return p == null ? null : p.getValueString();
    }

    Component getFirstComponent(String name) {
        for (Iterator i = mComponents.iterator(); i.hasNext();) {
            Component c = (Component) i.next();
            if (c.getName().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    /** The iCalendar text, BEGIN to END, each line folded and ended with CRLF. */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        fold("BEGIN:" + mName, sb);
        for (Iterator i = mProperties.iterator(); i.hasNext();) {
            fold(i.next().toString(), sb);
        }
        for (Iterator i = mComponents.iterator(); i.hasNext();) {
            // Child components are already folded and end with CRLF in their own toString.
            sb.append(i.next());
        }
        fold("END:" + mName, sb);
        return sb.toString();
    }

    void save(Writer w) throws IOException {
        w.write(toString());
    }

    /**
     * Appends the line, broken before it passes 75 octets of UTF-8, each following part starting
     * with a space.
     */
    private static void fold(String line, StringBuffer sb) {
        int octets = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // UTF-8 length of the char. A high surrogate counts all 4 octets of its pair and the
            // low one counts 0, so a pair is never split across lines.
            int n = c < 0x80 ? 1 : c < 0x800 ? 2 : Character.isHighSurrogate(c) ? 4 : Character.isLowSurrogate(c) ? 0 : 3;
            // Breaks before the char that would pass 75 octets, so a multi-byte char is never
            // split.
            if (octets + n > 75) {
                sb.append("\r\n ");
                // The continuation line starts at 1 octet, for its leading space. For example, 80
                // ASCII chars give 75 on the first line and a space plus 5 on the next.
                octets = 1;
            }
            octets += n;
            sb.append(c);
        }
        sb.append("\r\n");
    }
}
