/*
 * Wraps a VALARM Component and reads its ACTION, TRIGGER and REPEAT properties on demand,
 * converting each property's Value into an enum int, a Trigger, a duration or a count. No state is
 * kept beyond the wrapped component.
 */
package st.ata.mc.calendar;

// @todo parsing and creation
public class Alarm
{
    private final Component mAlarm;

    public Alarm ( Component alarm )
    {
        // Checked only when assertions are enabled; otherwise any component is accepted.
        assert alarm.getName().equals( "VALARM" );
        this.mAlarm = alarm;
    }

    public int getAction()
    {
        Property action = this.mAlarm.getFirstProperty( "ACTION" );
        return action.getValue().enumValue();
    }

    public String toString()
    {
        return this.mAlarm.toString();
    }

    public Trigger getTrigger()
    {
        final Property     trigger = this.mAlarm.getFirstProperty( "TRIGGER" );
        final Value        v       = trigger.getValue();
        return v != null ? v.triggerValue() : null;
    }

    public long getDuration()
    {
        final Property     duration = this.mAlarm.getFirstProperty( "TRIGGER" );
        // Returns -1 when the TRIGGER property is absent or has no value.
        if (duration != null){
            final Value v        = duration.getValue();

            return v != null ? v.triggerValue().getDuration().durationTypeToLong() : -1;
        } else return -1;
    }

    public int getRepeatCount()
    {
        final Property     repeat = this.mAlarm.getFirstProperty( "REPEAT" );
        // A REPEAT property that is absent or has no value yields 0 repetitions.
        if (repeat != null){
            final Value v      = repeat.getValue();

            return v != null ? v.intValue() : 0;
        } else return 0;
    }

    static Class alarmClass;
    static Class loadClass(String a)
    {
        try
        {
            // A missing class is rethrown as the unchecked NoClassDefFoundError, carrying the
            // original message.
            return Class.forName(a);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
