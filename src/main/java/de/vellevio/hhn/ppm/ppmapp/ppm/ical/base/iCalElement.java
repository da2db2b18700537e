package de.vellevio.hhn.ppm.ppmapp.ppm.ical.base;

import de.vellevio.hhn.ppm.ppmapp.ppm.ical.utils.iCalParser;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Base element for wrapping subcomponents like VEVENT and VALARM.
 * Every element can has attributes, e.g. DTSTART, DTEND, and so on.
 * Every element have an subcomponent vector for wrapping other elements.
 * See RFC 2445: 4.7 Alarm Component Properties (e.g. BEGIN:VALARM)
 */
public class iCalElement {

    //Contains subcomponents, e.g VALARM.
    private Vector<iCalElement> subComponents;

    //Contains additional attributes for this calendar component.
    private HashMap<String, String> otherAttributes;

    /**
     * Both collections are created here, so the getters never return null.
     */
    public iCalElement(){
        this.subComponents = new Vector<iCalElement>();
        this.otherAttributes = new HashMap<String, String>();
    }

    /**
     * Returns the live vector, so changes made by the caller affect this element.
     */
    public Vector<iCalElement> getSubComponents(){
        return subComponents;
    }
    public void append(iCalElement component){
        this.subComponents.add(component);
    }

    /**
     * Add's a field as raw String to the map of other attributes.
     * @param key attribute name
     * @param value raw attribute value
     */
    public void addAttribute(String key, String value){
        // A second value for the same key replaces the first, and insertion order is not kept.
        this.otherAttributes.put(key, value);
    }
    public String getOtherAttribute(String key){
        return this.otherAttributes.get(key);
    }
    public HashMap<String, String> getOtherAttributes(){
        return this.otherAttributes;
    }

    /**
     * Parsing text-date to a usable date object.
     *
     * @param date_text date in iCalParser.dateFormatString format
     * @return parsed date, or null if parsing fails
     */
    protected Date getDateByString(String date_text){
        Date return_date = null;

        try {
            // A fresh formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe.
            DateFormat targetFormat = iCalParser.getDateFormat();

            //TODO parse timezone to write a corresponding GMT-date.
            //dateTime;TZID=time-zone : TZID=Europe/Paris:19980119T070000
            //e.g. the same like 19980119T060000Z (GMT)

            return_date = targetFormat.parse(date_text);

        }catch (Exception ex) {
            // Parse errors are only printed and the caller gets null. Trailing text after the
            // pattern is ignored, so "19980119T060000Z" parses as local time without the Z.
            ex.printStackTrace();
        }

        return return_date;
    }

    /**
     * Writes this element as an iCalendar component: BEGIN line, the given field lines, the raw
     * attributes, the sub-components that can write themselves, and the END line.
     *
     * @param name component name, e.g. VEVENT
     * @param fields lines of the subclass's own fields, each ending in CRLF
     * @return iCalendar String
     */
    protected String toCal(String name, String fields){
        StringBuilder cal = new StringBuilder("BEGIN:" + name + "\r\n").append(fields);
        for (Map.Entry<String, String> attribute : otherAttributes.entrySet()) {
            cal.append(attribute.getKey()).append(':').append(attribute.getValue()).append("\r\n");
        }
        for (iCalElement component : subComponents) {
            if (component instanceof iCalCalendarComponent) {
                cal.append(((iCalCalendarComponent) component).toCal());
            }
        }
        return cal.append("END:").append(name).append("\r\n").toString();
    }
}
