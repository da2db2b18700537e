/*
 * Checked exception for iCalendar parse errors, built from a message or a wrapped cause.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm.ical.base;

public class iCalParseException extends Exception {
    public iCalParseException(String what){
        super(what);
    }
    public iCalParseException(Exception ex){
        super(ex);
    }
}
