package de.vellevio.hhn.ppm.ppmapp.ppm.ical;

import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalCalendarComponent;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalElement;

/**
 * RFC 2445 - 4.6.2 Alarm Component
 *
 * Its properties are kept as raw attributes.
 */
public class iCalAlarm extends iCalElement implements iCalCalendarComponent {

    /**
     * Writes the alarm with its raw attributes.
     * @return iCalendar String
     */
    @Override
    public String toCal() {
        // Alarm properties are kept only in the inherited raw attribute map, because addAttribute
        // is not overridden.
        return toCal("VALARM", "");
    }

}
