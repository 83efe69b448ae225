/*
 * Wraps an ORGANIZER property, and every read or write goes straight to that property. The email
 * id is the property's value, while CN, DIR, SENT-BY and LANGUAGE live in its parameter map.
 * Event.setOrganizer uses getEmailID and getParameters to copy an organizer onto its own property.
 */
package st.ata.mc.calendar;

import java.util.Iterator;

public class Organizer {
    private final Property mProperty;
    private static final String CN = "CN";
    private static final String DIR = "DIR";
    private static final String SENTBY = "SENT-BY";
    private static final String LANGUAGE = "LANGUAGE";
    private static final String EMAILID = "EMAIL-ID";
    
    public Organizer (Property p) {
        mProperty = p;
    }

    public String getEmailID () {
        return mProperty.getValueString();
    }

    public String getCommonName () {
        // Reads the raw parameter map; an absent key gives null.
        return (String) mProperty.mParams.get(CN);
    }

    public String getDir () {
        return (String) mProperty.mParams.get(DIR);
    }

    public String getSentBy () {
        return (String) mProperty.mParams.get(SENTBY);
    }

    public String getLanguage () {
        return (String) mProperty.mParams.get(LANGUAGE);
    }

    public void setCommonName (String name) {
        mProperty.mParams.put(CN, name);
    }

    public void setDir (String dir) {
        mProperty.mParams.put(DIR, dir);
    }

    public void setSentBy (String sentBy) {
        mProperty.mParams.put(SENTBY, sentBy);
    }

    public void setLanguage (String language) {
        mProperty.mParams.put(LANGUAGE, language);
    }

    /**
     * An InvalidFormatException from setValue is caught and ignored, so this method never reports
     * a rejected value.
     */
    public void setEmailID (String emailID) {
        try {
            mProperty.setValue (emailID);
        } catch (InvalidFormatException e) {

        }
    }

    /**
     * A Parameter for each name and String value of the property's parameters.
     */
    public Parameter[] getParameters () {
        // The array is sized to the map before iterating, giving one slot per key, in the map's
        // key order.
        Parameter[] result = new Parameter[mProperty.mParams.size()];
        int i = 0;
        for (Iterator iter = mProperty.mParams.keySet().iterator() ; iter.hasNext() ;) {
            result[i++] = mProperty.getParameter((String) iter.next());
        }
        return result;
    }

    public String toString() {
        return mProperty.toString();
    }
}
