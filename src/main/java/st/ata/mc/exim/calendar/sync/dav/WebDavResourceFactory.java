/*
 * Declares an empty class with no fields or methods.
 */
package st.ata.mc.exim.calendar.sync.dav;

public class WebDavResourceFactory
{
}
