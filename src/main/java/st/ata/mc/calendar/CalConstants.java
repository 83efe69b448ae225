/*
 * Defines the integer codes and lookup tables the calendar classes use to name iCalendar value
 * kinds, default value kinds for properties, and enumerated property values. Codes fall into
 * bands: parse error types from 1000, value kinds from 2000 and enumerated values from 3000. Three
 * static tables are filled once, in declaration order, when the class is initialized: property
 * name to default value kind, enum text to code, and value kind code to its VALUE spelling. The
 * static methods only read these tables, translating between strings and codes in both directions
 * and falling back to TEXT_VALUE, -1 or null when nothing matches.
 */
package st.ata.mc.calendar;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds a collection of constants and types needed by the Calendar classes.  Some come
 * from iCal, some don't.
 * 
 */
class CalConstants {

	/**
	 * Error types
	 */
	public static final int ERRORTYPE_COMPONENTPARSEERROR = 1000;
	/**
	 * Error codes run consecutively from 1000, with ERRORTYPE_NONE as the last code, so they never
	 * overlap the value kind band at 2000 or the enum band at 3000.
	 */
	public static final int ERRORTYPE_PROPERTYPARSEERROR = 1001;
	public static final int ERRORTYPE_PARAMETERNAMEPARSEERROR = 1002;
	public static final int ERRORTYPE_PARAMETERVALUEPARSEERROR = 1003;
	public static final int ERRORTYPE_VALUEPARSEERROR = 1004;
	public static final int ERRORTYPE_INVALIDITIP = 1005;
	public static final int ERRORTYPE_UNKNOWNVCALPROPERROR = 1006;
	public static final int ERRORTYPE_MIMEPARSEERROR = 1007;
	public static final int ERRORTYPE_NONE = 1008;

	/**
	 * VALUE enums
	 */
	public static final int ANY_VALUE = 2000;
	/**
	 * Value kind codes run from 2000 to 2028 and are the keys of mValueMap and the values of
	 * mPropertyToValueKind; ANY_VALUE has no spelling in mValueMap.
	 */
	public static final int BOOLEAN_VALUE = 2001;
	public static final int UTCOFFSET_VALUE = 2002;
	public static final int RECUR_VALUE = 2003;
	public static final int METHOD_VALUE = 2004;
	public static final int CALADDRESS_VALUE = 2005;
	public static final int PERIOD_VALUE = 2006;
	public static final int STATUS_VALUE = 2007;
	public static final int BINARY_VALUE = 2008;
	public static final int TEXT_VALUE = 2009;
	public static final int DATETIMEDATE_VALUE = 2010;
	public static final int DURATION_VALUE = 2011;
	public static final int DATETIMEPERIOD_VALUE = 2012;
	public static final int INTEGER_VALUE = 2013;
	public static final int TIME_VALUE = 2014;
	public static final int URI_VALUE = 2015;
	public static final int TRIGGER_VALUE = 2016;
	public static final int ATTACH_VALUE = 2017;
	public static final int CLASS_VALUE = 2018;
	public static final int FLOAT_VALUE = 2019;
	public static final int QUERY_VALUE = 2020;
	public static final int STRING_VALUE = 2021;
	public static final int TRANSP_VALUE = 2022;
	public static final int X_VALUE = 2023;
	public static final int DATETIME_VALUE = 2024;
	public static final int GEO_VALUE = 2025;
	public static final int DATE_VALUE = 2026;
	public static final int ACTION_VALUE = 2027;
	public static final int NO_VALUE = 2028;
	
	/**
	 * Shared, mutable static table keyed by upper-case property name; being a Hashtable, it is
	 * synchronized and rejects null keys and values. It is created by this initializer before the
	 * static block below runs, because static initializers execute in textual order.
	 */
	public static Map mPropertyToValueKind=new Hashtable();
	/**
	 * Default VALUE kind for each property.
	 */
	static {
        // Keys are stored exactly in upper case, and getDefaultValueKind looks them up without
        // changing case, so a lower-case name will not match here.
        mPropertyToValueKind.put("ACTION",new Integer(CalConstants.ACTION_VALUE));
        mPropertyToValueKind.put("ATTACH",new Integer(CalConstants.ATTACH_VALUE));
        mPropertyToValueKind.put("ATTENDEE",new Integer(CalConstants.CALADDRESS_VALUE));
        mPropertyToValueKind.put("CALSCALE",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("CATEGORIES",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("CLASS",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("COMMENT",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("COMPLETED",new Integer(CalConstants.DATETIME_VALUE));
        mPropertyToValueKind.put("CONTACT",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("CREATED",new Integer(CalConstants.DATETIME_VALUE));
        mPropertyToValueKind.put("DESCRIPTION",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("DTEND",new Integer(CalConstants.DATETIME_VALUE));
        mPropertyToValueKind.put("DTSTAMP",new Integer(CalConstants.DATETIME_VALUE));
        mPropertyToValueKind.put("DTSTART",new Integer(CalConstants.DATETIME_VALUE));
        mPropertyToValueKind.put("DUE",new Integer(CalConstants.DATETIME_VALUE));
        mPropertyToValueKind.put("DURATION",new Integer(CalConstants.DURATION_VALUE));
        mPropertyToValueKind.put("EXDATE",new Integer(CalConstants.DATETIME_VALUE));
        mPropertyToValueKind.put("EXRULE",new Integer(CalConstants.RECUR_VALUE));
        mPropertyToValueKind.put("FREEBUSY",new Integer(CalConstants.PERIOD_VALUE));
        mPropertyToValueKind.put("GEO",new Integer(CalConstants.GEO_VALUE));
        mPropertyToValueKind.put("LAST-MODIFIED",new Integer(CalConstants.DATETIME_VALUE));
        mPropertyToValueKind.put("LOCATION",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("MAXRESULTS",new Integer(CalConstants.INTEGER_VALUE));
        mPropertyToValueKind.put("MAXRESULTSSIZE",new Integer(CalConstants.INTEGER_VALUE));
        mPropertyToValueKind.put("METHOD",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("ORGANIZER",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("PERCENT-COMPLETE",new Integer(CalConstants.INTEGER_VALUE));
        mPropertyToValueKind.put("PRIORITY",new Integer(CalConstants.INTEGER_VALUE));
        mPropertyToValueKind.put("PRODID",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("QUERY",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("QUERYNAME",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("RDATE",new Integer(CalConstants.DATETIMEPERIOD_VALUE));
        mPropertyToValueKind.put("RECURRENCE-ID",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("RELATED-TO",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("REPEAT",new Integer(CalConstants.INTEGER_VALUE));
        mPropertyToValueKind.put("REQUEST-STATUS",new Integer(CalConstants.STRING_VALUE));
        mPropertyToValueKind.put("RESOURCES",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("RRULE",new Integer(CalConstants.RECUR_VALUE));
        mPropertyToValueKind.put("SCOPE",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("SEQUENCE",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("STATUS",new Integer(CalConstants.STATUS_VALUE));
        mPropertyToValueKind.put("SUMMARY",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("SUMMARY",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("TARGET",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("TRANSP",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("TRIGGER",new Integer(CalConstants.TRIGGER_VALUE));
        mPropertyToValueKind.put("TZID",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("TZNAME",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("TZOFFSETFROM",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("TZOFFSETTO",new Integer(CalConstants.TEXT_VALUE));
        mPropertyToValueKind.put("TZURL",new Integer(CalConstants.URI_VALUE));
        mPropertyToValueKind.put("VERSION",new Integer(CalConstants.TEXT_VALUE));
		mPropertyToValueKind.put("UID",new Integer(CalConstants.TEXT_VALUE));
		mPropertyToValueKind.put("RECURRENCE-ID",new Integer(CalConstants.TEXT_VALUE));
		mPropertyToValueKind.put("REPEAT",new Integer(CalConstants.INTEGER_VALUE));
		mPropertyToValueKind.put("X-BLOOMBA-CALNAME",new Integer(CalConstants.TEXT_VALUE));
		mPropertyToValueKind.put("X-BLOOMBA-REFINEMENT", new Integer(CalConstants.TIME_VALUE));
		// Only the literal name X is listed; any other extension name not in this table, such as
		// an X- property other than the two listed, gets TEXT_VALUE from the fallback in
		// getDefaultValueKind.
		mPropertyToValueKind.put("X", new Integer(CalConstants.TEXT_VALUE));
	}

	/**
	 * Property value enums
	 */
	public static final int TRANSP_X = 3000;
	/**
	 * Enumerated values for all property kinds share one band of numbers, so a code by itself does
	 * not say which property it belongs to.
	 */
	public static final int TRANSP_OPAQUE = 3001;
	public static final int TRANSP_TRANSPARENT = 3002;
	public static final int TRANSP_NONE = 3003;
	public static final int METHOD_X = 3004;
	public static final int METHOD_PUBLISH = 3005;
	public static final int METHOD_REQUEST = 3006;
	public static final int METHOD_REPLY = 3007;
	public static final int METHOD_ADD = 3008;
	public static final int METHOD_CANCEL = 3009;
	public static final int METHOD_REFRESH = 3010;
	public static final int METHOD_COUNTER = 3011;
	public static final int METHOD_DECLINECOUNTER = 3012;
	public static final int METHOD_CREATE = 3013;
	public static final int METHOD_READ = 3014;
	public static final int METHOD_RESPONSE = 3015;
	public static final int METHOD_MOVE = 3016;
	public static final int METHOD_MODIFY = 3017;
	public static final int METHOD_GENERATEUID = 3018;
	public static final int METHOD_DELETE = 3019;
	public static final int METHOD_NONE = 3020;
	public static final int ACTION_AUDIO = 3021;
	public static final int ACTION_DISPLAY = 3022;
	public static final int ACTION_EMAIL = 3023;
	public static final int ACTION_PROCEDURE = 3024;
	public static final int CLASS_PUBLIC = 3025;
	public static final int CLASS_PRIVATE = 3026;
	public static final int CLASS_CONFIDENTIAL = 3027;
	public static final int STATUS_TENTATIVE = 3028;
	public static final int STATUS_CONFIRMED = 3029;
	public static final int STATUS_NEEDSACTION = 3030;
	public static final int STATUS_CANCELLED = 3031;
	public static final int STATUS_INPROCESS = 3032;
	public static final int STATUS_DRAFT = 3033;
	public static final int STATUS_FINAL = 3034;
	/**
	 * This constant reuses the number of STATUS_NEEDSACTION (3030), as PARTSTAT_TENTATIVE and
	 * PARTSTAT_IN_PROCESS reuse 3028 and 3032. Because of this, the shared texts NEEDS-ACTION,
	 * TENTATIVE and IN-PROCESS map to one code in the single flat mValueToEnum table.
	 */
	public static final int PARTSTAT_NEEDS_ACTION = 3030;
	public static final int PARTSTAT_ACCEPTED = 3036;
	public static final int PARTSTAT_DECLINED = 3037;
	public static final int PARTSTAT_TENTATIVE = 3028;
	public static final int PARTSTAT_DELEGATED = 3039;
	public static final int PARTSTAT_COMPLETED = 3040;
	public static final int PARTSTAT_IN_PROCESS = 3032;
	public static final int CUTYPE_INDIVIDUAL = 3042;
	public static final int CUTYPE_ROOM = 3043;
	public static final int CUTYPE_GROUP = 3044;
	public static final int CUTYPE_RESOURCE = 3045;
	public static final int ROLE_CHAIR = 3046;
	public static final int ROLE_REQ_PARTICIPANT = 3047;
	public static final int ROLE_OPT_PARTICIPANT = 3048;
	public static final int ROLE_NON_PARTICIPANT = 3049;
	public static final int RSVP_TRUE = 3050;
	public static final int RSVP_FALSE = 3051;
	/**
	 * METHOD_STORE takes the next free number after the RSVP codes rather than a slot next to the
	 * other METHOD codes, so METHOD codes are not one contiguous range.
	 */
	public static final int METHOD_STORE = 3052;

	/**
	 * This is so property enums can be converted to strings and back.  These aren't
	 * the only ints and strings in iCal, but the others are rather differentiable
	 * by their nature.
	 */
	public static final int STATUS_X = 3021;
	public static final int ACTION_X = 3031;
	public static final int CLASS_X = 3041;
	/**
	 * A single flat table holds the text of every enumeration, so a string that appears in two
	 * enumerations can keep only one code. Each key's code is also distinct from every other
	 * key's, which lets enumToValue find a single matching string.
	 */
	public static Map mValueToEnum = new Hashtable();

	static {

		/**
		 * The ACTION enum
		 */
		mValueToEnum.put("AUDIO", new Integer(ACTION_AUDIO));
		mValueToEnum.put("DISPLAY", new Integer(ACTION_DISPLAY));
		mValueToEnum.put("EMAIL", new Integer(ACTION_EMAIL));
		mValueToEnum.put("PROCEDURE", new Integer(ACTION_PROCEDURE));

		/**
		 * The CLASS enum
		 */

		mValueToEnum.put("PUBLIC", new Integer(CLASS_PUBLIC));
		mValueToEnum.put("PRIVATE", new Integer(CLASS_PRIVATE));
		mValueToEnum.put("CONFIDENTIAL", new Integer(CLASS_CONFIDENTIAL));
	
		/**
		 * Method enum
		 */

		mValueToEnum.put("PUBLISH", new Integer(METHOD_PUBLISH));
		mValueToEnum.put("REQUEST", new Integer(METHOD_REQUEST));
		mValueToEnum.put("REPLY", new Integer(METHOD_REPLY));
		mValueToEnum.put("RESPONSE", new Integer(METHOD_RESPONSE));
		mValueToEnum.put("STORE", new Integer(METHOD_STORE));

		/**
		 * STATUS enum
		 */

		mValueToEnum.put("TENTATIVE", new Integer(STATUS_TENTATIVE));
		mValueToEnum.put("CONFIRMED", new Integer(STATUS_CONFIRMED));
		mValueToEnum.put("NEEDS-ACTION", new Integer(STATUS_NEEDSACTION));
		mValueToEnum.put("CANCELLED", new Integer(STATUS_CANCELLED));
		mValueToEnum.put("IN-PROCESS", new Integer(STATUS_INPROCESS));
		mValueToEnum.put("DRAFT", new Integer(STATUS_DRAFT));
		mValueToEnum.put("FINAL", new Integer(STATUS_FINAL));

		/**
		 * TRANSP enum
		 */

		mValueToEnum.put("OPAQUE", new Integer(TRANSP_OPAQUE));
		mValueToEnum.put("TRANSPARENT", new Integer(TRANSP_TRANSPARENT));

		/**
		 * Participation Status
		 * 
		 */
		mValueToEnum.put("NEEDS-ACTION", new Integer(PARTSTAT_NEEDS_ACTION));
		mValueToEnum.put("ACCEPTED", new Integer(PARTSTAT_ACCEPTED));
		mValueToEnum.put("DECLINED", new Integer(PARTSTAT_DECLINED));
		mValueToEnum.put("TENTATIVE", new Integer(PARTSTAT_TENTATIVE));
		mValueToEnum.put("DELEGATED", new Integer(PARTSTAT_DELEGATED));
		mValueToEnum.put("COMPLETED", new Integer(PARTSTAT_COMPLETED));
		mValueToEnum.put("IN-PROCESS", new Integer(PARTSTAT_IN_PROCESS));

		/**
		 * Cutype 
		 */
		mValueToEnum.put("INDIVIDUAL", new Integer(CUTYPE_INDIVIDUAL));
		mValueToEnum.put("GROUP", new Integer(CUTYPE_GROUP));
		mValueToEnum.put("RESOURCE", new Integer(CUTYPE_RESOURCE));
		mValueToEnum.put("ROOM", new Integer(CUTYPE_ROOM));


		/**
		 * Role 
		 */
		mValueToEnum.put("CHAIR", new Integer(ROLE_CHAIR));
		mValueToEnum.put("REQ-PARTICIPANT", new Integer(ROLE_REQ_PARTICIPANT));
		mValueToEnum.put("OPT-PARTICIPANT", new Integer(ROLE_OPT_PARTICIPANT));
		mValueToEnum.put("NON-PARTICIPANT", new Integer(ROLE_NON_PARTICIPANT));

		/**
		 * RSVP values, as in RSVP=TRUE or RSVP=FALSE.
		 */
		mValueToEnum.put("TRUE", new Integer(RSVP_TRUE));
		mValueToEnum.put("FALSE", new Integer(RSVP_FALSE));
	}

	/**
	 * The lookup uses only the text: it trims surrounding whitespace and upper-cases it before the
	 * table lookup. For example, " accepted " becomes ACCEPTED and yields 3036.
	 */
	static int valueToEnum(int kind, String value) {
		if (value != null) {
			Integer i = (Integer) mValueToEnum.get(value.trim().toUpperCase());
			if (i != null) {
				return i.intValue();
			}
		}
		// -1 lies outside every band of codes, so callers can tell a null or unrecognized value
		// from a real enumeration code.
		return -1;
	}

	/**
	 * Scans every entry for a code equal to i and returns its key. Because no two keys share a
	 * code, Hashtable iteration order does not affect the result. For example, 3028 returns
	 * TENTATIVE whether it was passed as STATUS_TENTATIVE or PARTSTAT_TENTATIVE.
	 */
	static String enumToValue(int i) {
		Iterator keys = mValueToEnum.keySet().iterator();
		while (keys.hasNext()) {
			String s = (String) keys.next();
			Integer e = (Integer) mValueToEnum.get(s);
			if (e.intValue() == i) {
				return s;
			}
		}
		// Reached for any code with no text entry, including codes from other bands such as value
		// kinds.
		return null;
	}

	/**
	 * This map has the strings
	 */
	public static Map mValueMap;

	static {
		// Keyed by Integer value-kind code, with the spelling used in a VALUE parameter as the
		// value; valueKindToString and valueKindFromString both read it.
		mValueMap = new Hashtable();

		mValueMap.put(new Integer(BOOLEAN_VALUE), "BOOLEAN");
		mValueMap.put(new Integer(UTCOFFSET_VALUE), "UTC-OFFSET");
		mValueMap.put(new Integer(RECUR_VALUE), "RECUR");
		mValueMap.put(new Integer(METHOD_VALUE), "METHOD");
		mValueMap.put(new Integer(CALADDRESS_VALUE), "CAL-ADDRESS");
		mValueMap.put(new Integer(PERIOD_VALUE), "PERIOD");
		mValueMap.put(new Integer(STATUS_VALUE), "STATUS");
		mValueMap.put(new Integer(BINARY_VALUE), "BINARY");
		mValueMap.put(new Integer(TEXT_VALUE), "TEXT");
		mValueMap.put(new Integer(DATETIMEDATE_VALUE), "DATE-TIME-DATE");
		mValueMap.put(new Integer(DURATION_VALUE), "DURATION");
		mValueMap.put(new Integer(DATETIMEPERIOD_VALUE), "DATE-TIME-PERIOD");
		mValueMap.put(new Integer(INTEGER_VALUE), "INTEGER");
		mValueMap.put(new Integer(TIME_VALUE), "TIME");
		mValueMap.put(new Integer(URI_VALUE), "URI");
		mValueMap.put(new Integer(TRIGGER_VALUE), "TRIGGER");
		mValueMap.put(new Integer(ATTACH_VALUE), "ATTACH");
		mValueMap.put(new Integer(CLASS_VALUE), "CLASS");
		mValueMap.put(new Integer(FLOAT_VALUE), "FLOAT");
		mValueMap.put(new Integer(QUERY_VALUE), "QUERY");
		mValueMap.put(new Integer(STRING_VALUE), "STRING");
		mValueMap.put(new Integer(TRANSP_VALUE), "TRANSP");
		mValueMap.put(new Integer(X_VALUE), "X");
		mValueMap.put(new Integer(DATETIME_VALUE), "DATE-TIME");
		mValueMap.put(new Integer(GEO_VALUE), "GEO");
		mValueMap.put(new Integer(DATE_VALUE), "DATE");
		mValueMap.put(new Integer(ACTION_VALUE), "ACTION");
		
		//This is for value less properties like BEGIN
		
		mValueMap.put(new Integer(NO_VALUE), "");
	}

	/**
	 * Compares each key's int against kind and returns its spelling, which is the same result a
	 * direct get with a boxed kind would give. For example, 2024 yields DATE-TIME.
	 */
	static String valueKindToString(int kind) {
		Iterator keys = mValueMap.keySet().iterator();
		while (keys.hasNext()) {
			Integer vKind = (Integer) keys.next();
			if (vKind.intValue() == kind) {
				return (String) mValueMap.get(vKind);
			}
		}
		// Reached for codes with no entry, such as ANY_VALUE (2000) or any code outside the value
		// band.
		return null;
	}

	/**
	 * Matches the spelling case-insensitively against every entry. All spellings are distinct, so
	 * at most one entry can match, for example date-time yields 2024.
	 */
	static int valueKindFromString(String value) {
		Iterator keys = mValueMap.keySet().iterator();
		while (keys.hasNext()) {
			Integer i = (Integer) keys.next();
			String vKind = (String) mValueMap.get(i);
			// A null value never equals a spelling here, so null falls through to the TEXT_VALUE
			// default below rather than throwing.
			if (vKind.equalsIgnoreCase(value)) {
				return i.intValue();
			}
			
		}
		// Unknown spellings are treated as plain text, so an unrecognized VALUE parameter degrades
		// to TEXT_VALUE (2009) instead of failing.
		return TEXT_VALUE;
	}

	/**
	 * Gives the value kind a property uses when no VALUE parameter overrides it.
	 */
	static int getDefaultValueKind(String propname) {
		
		// The lookup is exact and case-sensitive: DTSTART yields 2024 but dtstart finds no entry.
		// A null propname makes Hashtable.get throw NullPointerException.
		Integer i =(Integer)CalConstants.mPropertyToValueKind.get(propname);
		if (i!=null) {
			return i.intValue();
		}		
		// Any property missing from the table, including unlisted X- names, defaults to TEXT_VALUE
		// (2009).
		return TEXT_VALUE;
		
	}

	/**
	 * These are parameter names, while the constants that follow are property names; the property
	 * names match the upper-case keys used in mPropertyToValueKind.
	 */
	public static final String VALUE_PARAMETER = "VALUE";
	public static final String TZID_PARAMETER = "TZID";

	public static final String ACTION_PROPERTY = "ACTION";
	public static final String DTSTART_PROPERTY = "DTSTART";
	public static final String DTEND_PROPERTY = "DTEND";
	public static final String DURATION_PROPERTY = "DURATION";
	public static final String ORGANIZER_PROPERTY = "ORGANIZER";
	public static final String UID_PROPERTY = "UID";
	public static final String TRANSP_PROPERTY = "TRANSP";

	public static final String DESCRIPTION_PROPERTY = "DESCRIPTION";
	public static final String SUMMARY_PROPERTY = "SUMMARY";
	public static final String RRULE_PROPERTY = "RRULE";
	public static final String SEQUENCE_PROPERTY = "SEQUENCE";
	public static final String RDATE_PROPERTY = "RDATE";
	public static final String EXDATE_PROPERTY = "EXDATE";
	public static final String RECCURENCE_PROPERTY = "RECURRENCE-ID";
	public static final String EXRULE_PROPERTY = "EXRULE";
	public static final String LOCATION_PROPERTY = "LOCATION";
	public static final String DTSTAMP_PROPERTY = "DTSTAMP";
	public static final String CATEGORIES_PROPERTY = "CATEGORIES";
	public static final String ATTENDEES_PROPERTY = "ATTENDEE";
	public static final String CALSCALE_PROPERTY = "CALSCALE";
	public static final String VERSION_PROPERTY = "VERSION";
	public static final String PRIORITY_PROPERTY = "PRIORITY";
	public static final String COMMENT_PROPERTY = "COMMENT";
	public static final String TRIGGER_PROPERTY = "TRIGGER";
	public static final String REPEAT_PROPERTY = "REPEAT";
	
	public static final String VALUEPARSEERROR_PROPERTY = "XVALUEPARSE";
	public static final String CLASS_PROPERTY = "CLASS";
	public static final String STATUS_PROPERTY = "STATUS";
	public static final String X_BLOOMBA_CALNAME = "X-BLOOMBA-CALNAME";
	public static final String X_BLOOMBA_REFINEMENT = "X-BLOOMBA-REFINEMENT";


	/**
	 * GREATER, LESS and EQUAL follow the sign convention of Comparable.compareTo, as 1, -1 and 0;
	 * NOTEQUAL uses 2 so it cannot be confused with any of those three.
	 */
	public static final int XLICCOMPARETYPE_GREATER = 1;
	public static final int XLICCOMPARETYPE_LESS = -1;
	public static final int XLICCOMPARETYPE_EQUAL = 0;
	public static final int XLICCOMPARETYPE_NOTEQUAL = 2;
	public static final String MISSING_CALEVENT = "Expected Calendar Event missing";
}
