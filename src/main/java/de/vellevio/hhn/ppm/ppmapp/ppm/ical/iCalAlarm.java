package de.vellevio.hhn.ppm.ppmapp.ppm.ical;

import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalCalendarComponent;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalElement;

/**
 * RFC 2445 - 4.6.2 Alarm Component
 *
 * TODO implement. (see RFC 2445 4.6.2 Alarm Component)
 *
 */
public class iCalAlarm extends iCalElement implements iCalCalendarComponent {

    /**
     * Converting alarms to text is not supported.
     * @return null
     */
    @Override
    public String toCal() {
        // Alarm properties are kept only in the inherited raw attribute map, because addAttribute
        // is not overridden.
        return null;
    }

}
