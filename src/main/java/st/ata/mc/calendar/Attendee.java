package st.ata.mc.calendar;

import java.util.Hashtable;
import java.util.Map;

public class Attendee
{
    private Property                            mProperty;
    private static final String                 CUTYPE = "CUTYPE";
    private static final String                 DELEGATEDFROM="DELEGATED-FROM";
    private static final String                 DELEGATEDTO="DELEGATED-TO";
    private static final String                 PARTSTAT="PARTSTAT";
    private static final String                 ROLE="ROLE";
    private static final String                 RSVP="RSVP";
    private static final String                 CN = "CN";
    private static final String                 DIR="DIR";
    private static final String                 SENTBY="SENT-BY";


    /**
     * Defaults that the getters never consult; a missing parameter is passed to valueToEnum as
     * null.
     */
    private static final Map                    mDefaultParamValues = new Hashtable();
    static{
        // Parameter Index            Default Value             Permitted Values
        // CUTYPE                     INDIVIDUAL                { GROUP, RESOURCE, ROOM, UNKNOWN }
        mDefaultParamValues.put(CUTYPE, "INDIVIUAL");
        // PARTSTAT                   NEEDS-ACTION              "ACCEPTED, "DECLINED", NEEDS-ACTION, TENTATIVE, DELEGATED"
        mDefaultParamValues.put(PARTSTAT, "NEEDS-ACTION");
        // ROLE                       REQ-PARTICIPANT, OPT-PARTICIPANT(optional), REQ-PARTICIPANT
        mDefaultParamValues.put(ROLE, "REQ-PARTICIPANT");
        // RSVP                       FALSE, TRUE
        mDefaultParamValues.put(RSVP, "FALSE");
    }

    /**
     * create a new attendee object wrapping an ical property
     *
     * @param p
     *            attendee property
     */
    public Attendee ( Property p )
    {
        mProperty = p;
    }

    /**
     * @return string representation
     */
    public String toString()
    {
        return mProperty.toString();
    }

    /**
     * the cutype, RequestParameters.ROOM, RequestParameters.INDIVIDUAL,
     * RequestParameters.GROUP, RequestParameters.RESOURCE, or
     * RequestParameters.UNKNOWN_CUTYPE
     *
     * @return the cutype
     */
    public int getCUType()
    {
        // Reads the raw parameter map, so an absent CUTYPE reaches valueToEnum as null rather than
        // as the default.
        return CalConstants.valueToEnum(0,(String)mProperty.mParams.get(CUTYPE));
    }

    /**
     * the partstat, RequestParameters.ATTENDEE_NEEDSACTION,
     * RequestParameters.ATTENDEE_ACCEPTED,
     * RequestParameters.ATTENDEE_REJECTED, or
     * RequestParameters.ATTENDEE_TENTATIVE
     *
     * @return partstat
     */
    public int getPartStat()
    {
        // Same lookup pattern as getCUType; the first argument 0 is passed for every parameter
        // kind.
        return CalConstants.valueToEnum(0,(String)mProperty.mParams.get(PARTSTAT));
    }

    /**
     * the role, RequestParameters.REQ_PARTICIPANT_ROLE,
     * RequestParameters.OPT_PARTICIPANT_ROLE,
     * RequestParameters.NON_PARTICIPANT_ROLE, or
     * RequestParameters.CHAIR_ROLE
     *
     * @return role
     */
    public int getRole()
    {
        return CalConstants.valueToEnum(0,(String)mProperty.mParams.get(ROLE));
    }

    /**
     * rsvp, RequestParameters.RSVP_TRUE or RequestParameters.RSVP_FALSE
     *
     * @return rsvp
     */
    public int getRSVP()
    {
        return CalConstants.valueToEnum(0,(String)mProperty.mParams.get(RSVP));
    }

    /**
     * common name
     *
     * @return common name
     */
    public String getCommonName()
    {
        return (String)mProperty.mParams.get(CN);
    }

    /**
     * dir
     *
     * @return dir
     */
    public String getDir()
    {
        return (String)mProperty.mParams.get(DIR);
    }

    /**
     * cal user id
     *
     * @return cal user id
     */
    public String getCUID()
    {
        // Returns the property value itself, the calendar user address, not a parameter.
        return mProperty.getValueString(); // @todo cache in parse
    }

    /**
     * delegated from
     *
     * @return delegated from
     */
    public String[] getDelegatedFrom()
    {
        String delegetees = (String)mProperty.mParams.get(DELEGATEDFROM);
        // Split on commas without trimming; a value written by concat ends with a separator, and
        // split drops that trailing empty piece, so "a,b," becomes two entries.
        return delegetees != null ? delegetees.split(",") : null;
    }

    /**
     * delegated to
     *
     * @return delegated to
     */
    public String[] getDelegatedTo()
    {
        String delegetees = (String)mProperty.mParams.get(DELEGATEDTO);
        return delegetees != null ? delegetees.split(",") : null;
    }

    /**
     * sent by
     *
     * @return sent by
     */
    public String getSentBy()
    {
        return (String)mProperty.mParams.get(SENTBY);
    }

    /**
     * the cutype,
     * <ul>
     * <li> RequestParameters.ROOM
     * <li> RequestParameters.INDIVIDUAL
     * <li> RequestParameters.GROUP
     * <li> RequestParameters.RESOURCE
     * <li> RequestParameters.UNKNOWN_CUTYPE
     * </ul>
     * @param cuType
     */
    public void setCUType(int cuType)
    {
        // Stores the text form of the enum so getCUType can map it back through valueToEnum.
        mProperty.mParams.put(CUTYPE,CalConstants.enumToValue(cuType));        
    }

    /**
     * sets the participation status type
     * <ul>
     *   <li>RequestParameters.ATTENDEE_NEEDSACTION (default)</li>
     *   <li>RequestParameters.ATTENDEE_ACCEPTED</li>
     *   <li>RequestParameters.ATTENDEE_REJECTED</li>
     *   <li>RequestParameters.ATTENDEE_TENTATIVE</li>
     * </ul>
     * @param partStat
     */
    public void setPartStat(int partStat)
    {
        mProperty.mParams.put(PARTSTAT,CalConstants.enumToValue(partStat));
    }
    /**
     * sets the role
     * <ul>
     *     <li> RequestParameters.REQ_PARTICIPANT_ROLE (default)</li>
     *     <li> RequestParameters.OPT_PARTICIPANT_ROLE</li>
     *     <li> RequestParameters.NON_PARTICIPANT_ROLE</li>
     *     <li> RequestParameters.CHAIR_ROLE</li>
     * </ul>
     * @param role the role to set
     */
    public void setRole(int role)
    {
        mProperty.mParams.put(ROLE,CalConstants.enumToValue(role));
    }
    /**
     * sets the rsvp parameter
     * <ul>
     *  <li>RequestParameters.RSVP_FALSE (default)</li>
     *  <li>RequestParameters.RSVP_TRUE</li>
     * </ul>
     * @param rsvp the rsvp to set
     */
    public void setRSVP(int rsvp)
    {
        mProperty.mParams.put(RSVP,CalConstants.enumToValue(rsvp));
    }
    /**
     * Appends the separator after every element, including the last: {"a","b"} with "," gives
     * "a,b,". An empty array throws ArrayIndexOutOfBoundsException because the do-while reads s[0]
     * before testing the length; null throws NullPointerException.
     */
    private String concat(String [] s,String sep)
    {
        int i = 0;
        String str ="";
        do {
            str += s[i] + sep;
            i++;
        } while (i < s.length);
        return str;
    }
    /**
     * sets the delegated from attendees
     * @param dels the delegated froms
     */
    public void setDelegatedFrom(String [] dels)
    {
        // The stored string keeps the trailing comma from concat.
        mProperty.mParams.put(DELEGATEDFROM,concat(dels,","));
    }

    /**
     * set to attendees
     * @param dels the delegatees
     */
    public void setDelegatedTo(String [] dels)
    {
        // Writes under DELEGATEDTO, the same key getDelegatedTo reads, so the two stay consistent.
        mProperty.mParams.put(DELEGATEDTO,concat(dels,","));
    }

    /**
     * @param emailID the emailID to set
     */
    public void setCUID(String emailID)
    {
        try
        {
			// A rejected value is silently dropped and the previous CUID is kept.
			mProperty.setValue(emailID);
		} catch (InvalidFormatException e) 
        {
			// don't  care
		}
    }

    /**
     * @param dir the dir to set
     */
    public void setDir(String dir)
    {
        // Any string, including null, is stored as given.
        mProperty.mParams.put(DIR,dir); // check it's a valid dir?
    }

    /**
     * @param name the name to set
     */
    public void setCommonName(String name)
    {
        mProperty.mParams.put(CN, name);
    }

    public Map getParameters()
    {
        // Returns the live map, so changes by the caller alter this attendee's property directly.
        return mProperty.mParams;
    }



}
