/*
 * Holds one calendar property: a name, parameters in a name-to-value table, and one or more typed
 * Values. Parsed text arrives through newInstance and the private constructor, which stores the
 * parameters before calling setValue, because setValue reads VALUE to choose the value kind and
 * then splits, unescapes and converts each part. toString goes the other way: it writes VALUE only
 * for a non-default kind, quotes parameter values that hold delimiters, and escapes values of kind
 * 2009.
 */
package st.ata.mc.calendar;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Property class encapsulates an iCalendar property. Currently the class
 * is minimal and does not constrain content to match the specification. Users
 * must be mindful of interoperability and make ensure that their use of
 * properties conforms to the specification and that the programs they interact
 * with also conform.
 */
class Property {

    /**
     * The class is looked up by name once and cached in propertyClass; only its name is used to
     * name the logger.
     */
    private static final Logger LOGGER = Logger.getLogger( ( Property.propertyClass == null
            ? ( Property.propertyClass = loadClass( "st.ata.mc.calendar.Property" ) )
            : Property.propertyClass ).getName() );

    private final String mName;

    private int mValueKind;

    private Value[] mValues;

    protected final Map mParams;

    /**
     * Upper-cases the name and adds the parameters before setValue so that a VALUE parameter is
     * seen; it fails if any part cannot be converted.
     */
    private Property( String name, Parameter[] params, String value ) throws InvalidFormatException {
        mParams = new Hashtable();
        mName = name.toUpperCase();

        for( int i = 0; i < params.length; ++i ){
            addParameter( params[i] );
        }
        setValue( value );
    }

    /**
     * Keeps the name exactly as given and takes the kind from the Value.
     */
    public Property( String name, Value v ){
        mName = name;
        mParams = new Hashtable();
        setValue( v );
    }

    public static Property newInstance( ParsedEntity pe ){
        return newInstance( pe.name, pe.params, pe.value );
    }

    /**
     * Returns null after logging a warning when the value has an invalid format or number, so
     * callers must check for null.
     */
    public static Property newInstance( String name, Parameter[] params, String value ){
        try {
            return new Property( name, params, value );
        }

        catch( InvalidFormatException e ) {
            LOGGER.warning( "Invalid format for " + name + ": " + e );
        }

        catch( NumberFormatException e ) {
            LOGGER.warning( "Invalid number format for " + name + ": " + e );
        }

        return null;
    }

    public static Property newInstance( String name, String value ){
        return newInstance( name, new Parameter[0], value );
    }

    /**
     * The kind comes from the VALUE parameter if present, and otherwise from the name's default.
     * For every kind except 2003, the text is split at each comma not preceded by a backslash,
     * dropping the spaces after it, and each part is unescaped: a, b\,c gives a and b,c.
     */
    public void setValue( String value ) throws InvalidFormatException {
        Parameter pp = getParameter( "VALUE" );

        /*
         * If the value parameter not present, use the default type, otherwise, use the value specified.
         */
        mValueKind = pp != null ? CalConstants.valueKindFromString( pp.value ) : CalConstants.getDefaultValueKind( mName );

        /*
         * Split the value by commas and process each part
         */
        String values[] = mValueKind == 2003 ? new String[] {
                value
        } : value.split( "(?<!\\\\), *" );

        mValues = new Value[values.length];
        for( int i = 0; i < values.length; ++i ){
            String v = unescape( values[i] );
            mValues[i] = Value.valueFromString( mValueKind, v );
        }
    }

    /**
     * Puts a backslash before each backslash, comma and semicolon by falling through to default,
     * and writes CR and LF as \r and \n; for example, a,b followed by a newline becomes a\,b\n.
     */
    private static String escape( String s ){
        StringBuffer sb = new StringBuffer();
        for( int i = 0; i < s.length(); ++i ){
            char c = s.charAt( i );
            switch( c ){
            case '\\':
            case ',':
            case ';':
                sb.append( '\\' );
            default:
                sb.append( c );
                break;
            case '\r':
            case '\n':
                sb.append( '\\' );
                sb.append( c == '\n' ? 'n' : 'r' );
            }
        }

        return sb.toString();
    }

    /**
     * Reverses escape: \n and \r become LF and CR, any other escaped character is kept without its
     * backslash, and a trailing lone backslash is dropped.
     */
    private static String unescape( String s ){
        if( s.indexOf( '\\' ) == -1 ){
            return s;
        }
        StringBuffer sb = new StringBuffer();
        for( int i = 0; i < s.length(); ++i ){
            char c = s.charAt( i );
            if( c == '\\' ){
                if( ++i >= s.length() ){
                    break;
                }
                c = s.charAt( i );
                switch( c ){
                case 'n':
                    sb.append( '\n' );
                    continue;

                case 'r':
                    sb.append( '\r' );
                    continue;
                }
            }
            sb.append( c );
        }
        return sb.toString();
    }

    /**
     * A later parameter with the same name replaces the earlier one, so only the last value is
     * kept.
     */
    protected void addParameter( Parameter p ){
        mParams.put( p.name, p.value );
    }

    /**
     * The lookup is case-sensitive on the stored key, and a new Parameter is built on each call.
     */
    public Parameter getParameter( String name ){
        String v = (String) mParams.get( name );
        return v == null ? null : new Parameter( name, v );
    }

    public void addParameters( Parameter params[] ){
        for( int i = 0; i < params.length; ++i ){
            addParameter( params[i] );
        }
    }

    public void addParameters( Map params ){
        Map m = new Hashtable();
        for( Iterator itr = params.keySet().iterator(); itr.hasNext(); ){
            String key = (String) itr.next();
            mParams.put( key, params.get( key ) );
        }
        mParams.putAll( m );
    }

    protected String getName(){
        return mName;
    }

    /**
     * Recomputes the kind only when it is negative, in the same way setValue does.
     */
    protected int getValueKind(){
        if( mValueKind < 0 ){
            Parameter pp = getParameter( "VALUE" );

            mValueKind = pp != null ? CalConstants.valueKindFromString( pp.value ) : CalConstants.getDefaultValueKind( mName );
        }

        return mValueKind;
    }

    /**
     * VALUE is written once, first, and only for a non-default kind; the other parameters follow
     * in Hashtable order, which is unspecified. Values are joined with ", ", which setValue splits
     * again.
     */
    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append( mName );
        int defaultKind = CalConstants.getDefaultValueKind( mName );
        int kind = getValueKind();
        if( kind != defaultKind ){
            appendParameter( buf, "VALUE", CalConstants.valueKindToString( kind ) );
        }
        for( Iterator itr = mParams.keySet().iterator(); itr.hasNext(); ){
            String key = (String) itr.next();
            if( key.equals( "VALUE" ) ){
                continue;
            }
            appendParameter( buf, key, (String) mParams.get( key ) );
        }
        buf.append( ":" );
        for( int i = 0; i < mValues.length; ++i ){
            if( i != 0 ){
                buf.append( ", " );
            }
            // Only kind 2009 is escaped; values of other kinds are written as their toString gives
            // them.
            String str = mValueKind == 2009 ? escape( mValues[i].toString() ) : mValues[i].toString();
                    buf.append( str );
        }
        return buf.toString();
    }

    public String getValueString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mValues.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(mValues[i]);
        }
        return sb.toString();

    }

    /**
     * Matches parameter values that hold a comma, semicolon or colon; appendParameter quotes these
     * so Parser reads them back whole, writing A:B as "A:B".
     */
    private static final Pattern mPattern = Pattern.compile( ".*[,;:].*" );

    private static void appendParameter( StringBuffer buf, String pname, String pvalue ){
        buf.append( ";" );
        buf.append( pname );
        buf.append( '=' );
        Matcher m = mPattern.matcher( pvalue );
        if( m != null && m.matches() ){
            buf.append( '\"' );
            buf.append( pvalue );
            buf.append( '\"' );
        }

        else {
            buf.append( pvalue );
        }
    }

    public Value getValue(){
        return mValues != null && mValues.length > 0 ? mValues[0] : null;
    }

    public Value[] getValues() {
        return mValues;
    }

    /**
     * Replaces all values with this one and takes its kind.
     */
    public void setValue( Value v ){
        mValues = new Value[] {
                v
        };
        mValueKind = v.kind();
    }

    /**
     * Stores the array as given and leaves the value kind unchanged.
     */
    public void setValues( Value vv[] ){
        mValues = vv;
    }

    public void addValue( Value v ){
        Value vv[] = getValues();
        Value nv[] = new Value[vv.length + 1];
        System.arraycopy( vv, 0, nv, 0, vv.length );
        nv[vv.length] = v;
        setValues( nv );
    }
    
    static Class propertyClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
