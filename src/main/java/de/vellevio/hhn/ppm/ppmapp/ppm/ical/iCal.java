package de.vellevio.hhn.ppm.ppmapp.ppm.ical;

import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalParseException;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.utils.iCalParser;

import java.util.Vector;

/**
 * Handles the RFC 2445 iCalendar format.
 * Can read iCalendar events.
 * See RFC 2445 - Internet Calendaring and Scheduling Core Object Specification (iCalendar); 4.6 Calendar Components
 *          Only support a part of the format!
 */
public class iCal {

    /**
     * Reads/Parses a iCalendar String.
     * @param receivedData iCalendar text, one tag per line
     * @return Vector with one or more iCalCalendar-Objects
     * @throws iCalParseException if a closing tag has no matching opening tag
     */
    public static Vector<iCalCalendar> load(String receivedData) throws iCalParseException{
        // Splits on LF only. With CRLF input each line keeps its CR, which the trim in
        // iCalParser.parse() removes. Folded continuation lines are not joined here.
        String[] receivedDataLines = receivedData.split("\n");
        return new iCalParser(receivedDataLines).parse();
    }

}
