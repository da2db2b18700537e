package de.vellevio.hhn.ppm.ppmapp.ppm.ical;

import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalCalendarComponent;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalElement;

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

    @Override
    public String toCal() {
        return "TOODO implement";
    }
}
