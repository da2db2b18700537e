package de.vellevio.hhn.ppm.ppmapp.ppm.ical.base;

/**
 * RFC 2445 - 4.6 Calendar Components
 *
 *  TODO implement! (see RFC 2445 4.6 Calendar Components)
 *          Only support a part of the format!
 *
 * Describes elements/components, witch can exists directly under the VCALENDAR component.
 * Examples of such components:
 * The VEVENT calendar components are also referred to as "events" within this specification.
 * The VTODO calendar component is used to represent a to-do item, or assignment.
 * The VJOURNAL calendar component is used to associate journal entries, or items of short text, with a calendar user.
 * The VALARM properties affect the triggering of an alarm.
 * ...
 */
public interface iCalCalendarComponent {

    /**
     * Create's a String for this component in iCalCalendar format.
     *
     * @return iCalendar String
     */
    public String toCal();

}
