package st.ata.mc.calendar;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*************************************************************************************************
 * A VCALENDAR component with access to its version, method, primary event and PRODID parts.
 ************************************************************************************************/

class CalendarObject {

	private final Component mCal;
    
    private String mCompanyName;
    private String mProductName;
    private String mLanguage;

    private static final String PRODID = "PRODID";
    private static final String METHOD = "METHOD";
    
	/**
	 * Construct a CalendarObject from a VCALENDAR component.
	 */
	public CalendarObject(Component cal) {
		// A null component throws NullPointerException here rather than IllegalArgumentException.
		if (cal.getName().equals("VCALENDAR")) {
			mCal = cal;
		} else {
			throw new IllegalArgumentException("Not a calendar component");
		}
	}

	/**
	 * Read a CalendarObject from an InputStream representing an iCalendar document.
	 */
	static public CalendarObject fromStream(InputStream iCal)
		throws IOException {

		if (iCal == null) {
			throw new NullPointerException();
		}	
 		Builder builder = new Builder();
		Component[] components = builder.parse(iCal);

		// Returns null unless the stream parsed to exactly one top-level component. That includes
		// zero components and more than one.
		return components.length == 1? new CalendarObject(components[0]) : null;
	}

    /** 
	 * return the iCalendar text for this calendar. 
	 */
    public String toString() {
    	return mCal.toString();
    }
    
    public String getVersion() {
    	return mCal.getTextValue("VERSION");
    }
    
    /**
	 * @return the primary VEVENT in this CalendarObject.
	 */
	public Event getCalEvent() {
		// A new Event wrapper is built on every call, around the first VEVENT found.
		return new Event(mCal.getFirstComponent("VEVENT"));
	}

    /**
	 * @return the product name from the Prodid.
	 */ 
    public String getProductName() {
    	// The cache is keyed on null. If PRODID is missing or does not match the pattern, every
    	// call parses again and still returns null.
    	if (mProductName == null) {
    		parseProdid();
    	}
    	return mProductName;
    }
    
    /**
	 * @return the company name from the Prodid
	 */
    public String getCompanyName() {
    	if (mCompanyName == null) {
    		parseProdid();
    	}
    	return mCompanyName;
    }
    
    public String getLanguage() {
    	if (mLanguage == null) {
    		parseProdid();
    	}
    	return mLanguage;
    }
    
    public String getMethod() {
    	Property p = mCal.getFirstProperty(METHOD);
    	return p == null? null : p.getValueString();
    } 
    
    private void parseProdid() {
        String s;
        mLanguage = null;
        mProductName = null;
        mCompanyName = null;
            
        Property pr = mCal.getFirstProperty(PRODID);    
        
        if (pr != null) {
            s = pr.getValueString();
            if (s != null) {
                // Expects the form -//company//product//language. For example "-//Sample Soft\,
                // Ltd.//Mailer 2.0//EN" gives the company "Sample Soft\, Ltd.", the product
                // "Mailer 2.0" and the language "EN". The groups are greedy, so extra "//" runs
                // end up in the earlier groups.
                Pattern p = Pattern.compile("-//(.*)//(.*)//(.*)");
                Matcher m = p.matcher(s);
                
                if (m.matches()) {
                    // The pattern has three groups, so groupCount is always 3.
                    assert m.groupCount() == 3;
                    
                    mCompanyName = m.group(1);
                    mProductName = m.group(2);
                    mLanguage = m.group(3);
                }
            }
        }
    }

}
