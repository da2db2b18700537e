package de.vellevio.hhn.ppm.ppmapp.ppm.ical;

import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalCalendarComponent;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalElement;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.utils.iCalParser;

import java.text.DateFormat;
import java.util.Date;

/**
 * Handles a VEVENT component.
 * RFC 2445 - 4.6.1 Event Component
 * // TODO implement more of the component specification
 */
public class iCalEvent extends iCalElement implements iCalCalendarComponent {

    //Date time of this event has been created.
    public Date dtstamp;

    //Date start of this event.
    public Date dtstart;

    //Date end of this event.
    public Date dtend;

    //UID of this event.
    public String uid;

    //Location where the event takes place.
    public String location;

    //Short summary of the event.
    public String summary;

    //Longer description of the event.
    public String description;

    @Override
    public void addAttribute(String name, String value){
        //Split ";" if set.
        // e.g. DTSTART;TZID=Europe/Berlin:20121219T160000
        if(name.indexOf(";") >= 0){
            // Drops parameters, so "DTSTART;TZID=Europe/Berlin" becomes "DTSTART". The zone is
            // lost and the date is read in the default time zone.
            name = name.split(";")[0];
        }

        // Names are matched case-sensitively, and a repeated name overwrites the earlier value.
        if(name.equals("UID")){
            this.uid = value;
        }else if(name.equals("LOCATION")){
            this.location = value;
        }else if(name.equals("SUMMARY")){
            this.summary = value;
        }else if(name.equals("DESCRIPTION")){
            this.description = value;
        }else if(name.equals("DTSTAMP")){
            // Each date field is null when the value does not fit iCalParser.dateFormatString,
            // e.g. a date-only "20121219".
            this.dtstamp = getDateByString(value);
        }else if(name.equals("DTSTART")){
            this.dtstart = getDateByString(value);
        }else if(name.equals("DTEND")){
            this.dtend = getDateByString(value);
        }else{
            // Unknown names reach the raw map with their parameters already removed.
            super.addAttribute(name, value);
        }
    }

    /**
     * Writes the event's fields, raw attributes and alarms. Dates use iCalParser.dateFormatString
     * and commas in text are escaped, as iCalParser reads them.
     * @return iCalendar String
     */
    @Override
    public String toCal() {
        DateFormat format = iCalParser.getDateFormat();
        StringBuilder fields = new StringBuilder();
        if (uid != null) fields.append("UID:").append(uid).append("\r\n");
        if (dtstamp != null) fields.append("DTSTAMP:").append(format.format(dtstamp)).append("\r\n");
        if (dtstart != null) fields.append("DTSTART:").append(format.format(dtstart)).append("\r\n");
        if (dtend != null) fields.append("DTEND:").append(format.format(dtend)).append("\r\n");
        if (summary != null) fields.append("SUMMARY:").append(summary.replace(",", "\\,")).append("\r\n");
        if (location != null) fields.append("LOCATION:").append(location.replace(",", "\\,")).append("\r\n");
        if (description != null) fields.append("DESCRIPTION:").append(description.replace(",", "\\,")).append("\r\n");
        return toCal("VEVENT", fields.toString());
    }
}
