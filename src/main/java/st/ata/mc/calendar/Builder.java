/*
 * Turns an iCalendar stream into a tree of Components. parse pulls ParsedEntity records from
 * Parser until it gets null and routes each one through handleProperty. BEGIN pushes a new
 * Component onto a stack, other entities become properties of the component on top, and END pops
 * that component, nesting it in its parent or, at the outermost level, appending it to the result
 * list. mState records the last step, and errors are only logged, so parsing keeps going.
 */
package st.ata.mc.calendar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.X;

class Builder
{
    Stack         mComponents = new Stack();
    private int   mState      = -1;
    /**
     * The logger name comes from resolving this class by its string name through loadClass.
     */
    private static final Logger LOGGER = Logger.getLogger( Builder.loadClass("st.ata.mc.calendar.Builder").getName() );

    public static final int ICALPARSER_BEGIN_COMP  = 0;

    public static final int ICALPARSER_SUCCESS     = 1;

    public static final int ICALPARSER_END_COMP    = 2;

    public static final int ICALPARSER_ERROR       = 3;

    public static final int ICALPARSER_IN_PROGRESS = 4;
    /**
     * mParsed and mComponents are fields that are never cleared, so a second parse call on the
     * same Builder returns what the first call collected as well.
     */
    private Vector mParsed = new Vector();

    public Builder() {
    }

    public Component[] parse(InputStream iCal) throws IOException
    {
        Parser p = new Parser(iCal);
        for(;;){
            try
            {
                ParsedEntity pe = p.nextEntity();
                if(pe != null){
                    handleProperty(pe);
                }else break;
            } catch (ParseException e) {
                LOGGER.warning(e.getMessage());
            }
        }
        return (Component[])mParsed.toArray(new Component[mParsed.size()]); // empty array if nothing was parsed
    }

    public void handleProperty(ParsedEntity pe)
    {
        // The name is matched exactly and with case, so a lower-case "begin" is handled as an
        // ordinary property.
        if ( pe.name.equals( "BEGIN" ) )
        {
            this.handleBegin( pe.value );
        }
        else if ( pe.name.equals( "END" ) )
        {
            this.handleEnd( pe.value );
        }
        else
        {
            this.handleTrueProperty( pe );
        }
    }

    private void handleBegin( String value )
    {
        this.mComponents.push( new Component( value ) );
        this.mState = ICALPARSER_BEGIN_COMP;
    }

    private void handleEnd( String value )
    {
        if ( this.mComponents.size() == 0 )
        {
            // An END with an empty stack is logged and ignored, and mState is left unchanged.
            this
                    .error( null, "END without a valid begin", 1000 );
        }
        else
        {
            Component current = (Component)this.mComponents.pop();
            // Example: given BEGIN:VCALENDAR, BEGIN:VEVENT, END:VEVENT, END:VCALENDAR, the VEVENT
            // is added to the VCALENDAR and only the VCALENDAR lands in mParsed. The END value is
            // never compared with the popped component's name.
            if ( this.mComponents.size() > 0 )
            {
                Component tail = (Component)this.mComponents.peek();
                tail.addComponent( current );
            }
            else
            {
                mParsed.add(current);
                this.mState = ICALPARSER_SUCCESS; // @todo handle vcalendar with
                                             // vevent, vtodo, vjournaland
                                             // vfreebusy support
            }
        }
    }

    private void handleTrueProperty( ParsedEntity pe )
    {
        if ( this.mComponents.size() == 0 )
        {
            this.error( null,"No current component for " + pe.name,
              1001 );
            this.mState = ICALPARSER_ERROR;
        }
        else
        {
            Property prop = Property.newInstance( pe );
            // If Property.newInstance yields null, the entity is dropped without a log entry.
            if ( prop != null )
            {
                Component c = (Component)this.mComponents.peek();
                c.addProperty( prop );
            }
        }
    }

    private Value getValue(String property,int valueKind,Component c,String str)
    {
        try
        {
            // On a format error, the failure is logged against component c and null is returned
            // instead of an exception.
            return Value.valueFromString( valueKind,str );
        } catch ( InvalidFormatException e1 )
        {
            this
                    .error( c,"Value parse error: " + property + "Value type = " + valueKind
                      + X.getFullDescription( e1 ),
                      1004 );
            return null;
        }
    }

    private void error(Component c,String msg,int err)
    {
        LOGGER.warning("Error parsing component: " + (c != null ?c.getName() : "<NULL>")
                              + " error :" + msg + " error no" + err);
    }
    static Class builderClass;
    static Class loadClass(String a)
    {
        try
        {
            return Class.forName(a);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
