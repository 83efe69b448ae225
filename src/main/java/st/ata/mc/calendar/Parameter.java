/*
 * Holds one parameter as an upper-cased name and its unchanged value.
 */
package st.ata.mc.calendar;

class Parameter {

    public final String name;

    public final String value;

    public Parameter(String n, String v) {
        name = n.toUpperCase(); // Parameter names are case-insensitive
        value = v;
    }
}
