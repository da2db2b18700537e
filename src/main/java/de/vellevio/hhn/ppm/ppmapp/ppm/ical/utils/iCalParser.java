package de.vellevio.hhn.ppm.ppmapp.ppm.ical.utils;

import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalElement;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalParseException;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.iCalAlarm;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.iCalCalendar;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.iCalEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * Parses a iCal String to an usable object.
 */
public class iCalParser {

    private String[] icsElements;
    /**
     * Shared, mutable pattern read by getDateFormat(). For example, "20121219T160000" fits it.
     */
    public static String dateFormatString = "yyyyMMdd'T'HHmmss";

    /**
     * Costructor
     * @param icsElements An array with all potential Elements. Every item represents one tag.
     *                    e.g. { "BEGIN:VCALENDAR", "VERSION:2.0", "END:VCALENDAR" }
     */
    public iCalParser(String[] icsElements){
        this.icsElements = icsElements;
    }

    /**
     * Keeps one open calendar, one event and one alarm, with no stack. A second BEGIN of the same
     * kind before its END replaces the open element, and its contents are lost. Tags are compared
     * as whole trimmed lines, so their case must match.
     */
    public Vector<iCalCalendar> parse() throws iCalParseException {
        //Holds the parsed calendars.
        Vector<iCalCalendar> results = new Vector<iCalCalendar>();

        //The current calendar object.
        iCalCalendar retCal = null;

        //The current calendarcomponent (e.g. iCalEvent)
        iCalElement retComp = null;

        //The current iCalAlarm object.
        iCalAlarm vAlarm = null;

        //Loop through every icscomponent.
        for (String icsElement: icsElements){

            //Remove unnesesary whitespace chars.
            icsElement = icsElement.trim();

            ///////////////////////////
            //Create components:
            ///////////////////////////
            if(icsElement.equals("BEGIN:VCALENDAR")) {
                retCal = new iCalCalendar();

                //Start VEvent-Component
            }else if(icsElement.equals("BEGIN:VEVENT")){
                retComp = new iCalEvent();

           //Start VAlarm-Component
            }else if(icsElement.equals("BEGIN:VALARM")){
                vAlarm = new iCalAlarm();


            ///////////////////////////
            //Close components:
            ///////////////////////////
            }else if(icsElement.equals("END:VCALENDAR")) {
                // END:VCALENDAR without an open calendar throws. Otherwise the calendar is stored
                // and retCal is reset.
                if(retCal instanceof iCalCalendar && retCal != null){
                    results.add(retCal);
                    retCal = null;
                }else{
                    throw new iCalParseException("Missing BEGIN:VCALENDAR tag! No Calendar added!");
                }

           //End VEvt-Component append component to calendar.
            }else if(icsElement.equals("END:VEVENT")){
                if(retCal instanceof iCalCalendar && retCal != null){
                    // Resetting retComp sends later attribute lines to the calendar again.
                    retCal.append(retComp);
                    retComp = null;
                }else{
                    throw new iCalParseException("Missing BEGIN:VCALENDAR tag! Could not append Event.");
                }

            //End VAlarm-Component append component!
            }else if(icsElement.equals("END:VALARM")){
                    // END:VALARM outside an open event throws.
                    if(retComp instanceof iCalEvent && retComp != null){
                        retComp.append(vAlarm);
                        // Later attribute lines go to the event again.
                        vAlarm = null;
                    }else{
                        throw new iCalParseException("Could not append Alarm.");
                    }

            //Add more values and attributes to THE LAST OPEND COMPONENT
            }
            //Check if line is not an opening/closing tag (the variable is still from previous loop)
            else{
                /*
                Example:
                DESCRIPTION:Herr iCalendar nimmt am 03.05.2011 14:45 Uhr an Veranstaltu
                 ng teil.\n\nDie Person, nach deren Tod die Flagge nicht mehr weht,
                 hat selbst nie eine gesetzt!\n.                 <--- NOT IMPLMENTED
                         TIMEZONE=Europe/Berlin                  <--- NOT IMPLMENTED
                UID:14527@calendar.example                            <--- SUPPORTED
                END:VEVENT                                            <--- SUPPORTED
                BEGIN:VALARM                                          <--- SUPPORTED
                ACTION:DISPLAY                                        <--- SUPPORTED
                DESCRIPTION:Ezahl ><((((&bdquo;°>                    <--- SUPPORTED
                TRIGGER:-PT1M                                         <--- SUPPORTED
                DURATION:PT1M                                         <--- NOT IMPLMENTED
                END:VALARM                                            <--- SUPPORTED
                END:VCALENDAR                                         <--- SUPPORTED
                 */
                //Split on ":"
                String valueParts[] = icsElement.split(":");

                //If total of parts greater than 2, we need to add some parts to the value! (because we have already split it)
                if(valueParts.length > 2){
                    // Rejoins values that contain ":". For example, "DESCRIPTION:Start 10:30"
                    // splits into three parts and becomes "Start 10:30". split drops trailing
                    // empty parts, so a line like "X:" has one part and is skipped.
                    for(int i=2; valueParts.length > i; i++){
                        valueParts[1] += ":" + valueParts[i];
                    }
                }

                //If part greater than 1 handle it.
                if(valueParts.length >= 2){

                    // Only "\," is unescaped, while "\n", "\;" and "\\" stay as written. Folded
                    // continuation lines arrive trimmed and are parsed as lines of their own.
                    valueParts[1] = valueParts[1].replaceAll("\\\\,", ",");

                    //Add attribute to most actual object. (Latest in hierarchy)
                    if(vAlarm != null){
                        // The attribute goes to the innermost open element. Lines outside any
                        // element are dropped.
                        vAlarm.addAttribute(valueParts[0], valueParts[1]);
                    }else if(retComp != null){
                        retComp.addAttribute(valueParts[0], valueParts[1]);
                    }else if(retCal != null){
                        retCal.addAttribute(valueParts[0], valueParts[1]);
                    }
                }
            }

        }

        // A calendar without END:VCALENDAR is not returned, and input without calendars gives an
        // empty vector.
        return results;
    }

    public static DateFormat getDateFormat(){
        // Returns a new instance on each call, which parses in the default time zone.
        return new SimpleDateFormat(dateFormatString);
    }

}
