package de.vellevio.hhn.ppm.ppmapp.ppm.ical;

import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalCalendarComponent;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalElement;

/**
 * This class stands for one VCALENDAR element in a ICS-File.
 *
 * See RFC 2445 - Internet Calendaring and Scheduling Core Object Specification (iCalendar); 4.6 Calendar Components
 *          Only support a part of the format!
 *
 * Example:
 * BEGIN:VCALENDAR
 * <-- Elements can be appended, for examples this.append(new VEVENT)-->
 * <-- Loaded attributes, e.g. by this.addAttribute("VERSION","2.0")
 * END:VCALENDAR
 *
 * If you load more than one calendar, you will get an vector with this element!
 */
public class iCalCalendar extends iCalElement implements iCalCalendarComponent {
    //There are subelements and attributes! (RFC: VEvent and tzprops)
    // e.g. for an ICS-File from www.sipgate.de:
    // BEGIN:VCALENDAR   (if not found this is an error!)
    // VERSION:2.0       (kept as raw other attribute by iCalParser)
    // PRODID:singleCalItem    (kept as raw other attribute by iCalParser)
    // METHOD:REQUEST    (kept as raw other attribute by iCalParser)
    // STATUS:CONFIRMED  (kept as raw other attribute by iCalParser)
    //and so on.

    /**
     * Writes the calendar with its attributes and components.
     * @return iCalendar String
     */
    @Override
    public String toCal() {
        return toCal("VCALENDAR", "");
    }
}
