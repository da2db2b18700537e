/*
 * Plain JUnit tests of the iCal parser, with no Robolectric. Known properties must land in fields,
 * others in getOtherAttribute, and property parameters and escapes must be handled. Nested
 * components must keep their own lines, and END tags with no matching parent must throw
 * iCalParseException. The text written by toCal must load and come out the same when written
 * again.
 */
package de.vellevio.hhn.ppm.ppmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import de.vellevio.hhn.ppm.ppmapp.ppm.ical.iCal;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.iCalAlarm;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.iCalCalendar;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.iCalEvent;
import de.vellevio.hhn.ppm.ppmapp.ppm.ical.base.iCalParseException;

import org.junit.Test;

import java.util.GregorianCalendar;
import java.util.Vector;

public class ICalTest {

    /**
     * CALENDARS holds two calendars, the second one empty. Lines end in CRLF. DTSTART has a TZID
     * parameter and X-ROOM a LANGUAGE parameter, which must be cut off the property name. The
     * comma in SUMMARY is escaped with a backslash.
     */
    private static final String CALENDARS = "BEGIN:VCALENDAR\r\n"
            + "VERSION:2.0\r\n"
            + "BEGIN:VEVENT\r\n"
            + "UID:7@splan.campus.example\r\n"
            + "DTSTART;TZID=Europe/Berlin:20261214T080000\r\n"
            + "DTEND:20261214T093000\r\n"
            + "SUMMARY:Mathematik\\, Teil 1\r\n"
            + "DESCRIPTION:Beginn 08:00 Uhr\r\n"
            + "X-ROOM;LANGUAGE=de:A106\r\n"
            + "BEGIN:VALARM\r\n"
            + "ACTION:DISPLAY\r\n"
            + "TRIGGER:-PT15M\r\n"
            + "END:VALARM\r\n"
            + "END:VEVENT\r\n"
            + "END:VCALENDAR\r\n"
            + "BEGIN:VCALENDAR\r\n"
            + "END:VCALENDAR\r\n";

    @Test
    public void loadsCalendarsEventsAndAlarms() throws Exception {
        Vector<iCalCalendar> calendars = iCal.load(CALENDARS);
        assertEquals(2, calendars.size());
        // Calendar properties without a field, such as VERSION, are kept by name.
        assertEquals("2.0", calendars.get(0).getOtherAttribute("VERSION"));
        assertEquals(0, calendars.get(1).getSubComponents().size());

        iCalEvent event = (iCalEvent) calendars.get(0).getSubComponents().get(0);
        assertEquals("7@splan.campus.example", event.uid);
        // GregorianCalendar months count from zero, so 11 is the twelfth month. The expected time
        // is in the JVM's default time zone.
        assertEquals(new GregorianCalendar(2026, 11, 14, 8, 0).getTime(), event.dtstart);
        assertEquals(new GregorianCalendar(2026, 11, 14, 9, 30).getTime(), event.dtend);
        // The input has no DTSTAMP line, so the field stays null.
        assertNull(event.dtstamp);
        assertEquals("Mathematik, Teil 1", event.summary);
        assertEquals("Beginn 08:00 Uhr", event.description);
        assertEquals("A106", event.getOtherAttribute("X-ROOM"));

        iCalAlarm alarm = (iCalAlarm) event.getSubComponents().get(0);
        assertEquals("DISPLAY", alarm.getOtherAttribute("ACTION"));
        assertEquals("-PT15M", alarm.getOtherAttribute("TRIGGER"));
        // the alarm's lines do not reach the event
        assertNull(event.getOtherAttribute("TRIGGER"));
    }

    @Test
    public void closingTagsWithoutTheirParentAreErrors() {
        // Each input closes a component outside the parent it must sit in: a calendar end with
        // nothing open, an event with no calendar, and an alarm placed directly in a calendar.
        assertThrows(iCalParseException.class, () -> iCal.load("END:VCALENDAR\n"));
        assertThrows(iCalParseException.class, () -> iCal.load("BEGIN:VEVENT\nUID:1\nEND:VEVENT\n"));
        assertThrows(iCalParseException.class, () -> iCal.load("BEGIN:VCALENDAR\nBEGIN:VALARM\nEND:VALARM\n"));
    }

    @Test
    public void toCalWritesWhatLoadReadsAgain() throws Exception {
        iCalCalendar calendar = iCal.load(CALENDARS).get(0);
        // Only the first calendar is written, so exactly one calendar loads again.
        String written = calendar.toCal();
        Vector<iCalCalendar> again = iCal.load(written);
        assertEquals(1, again.size());
        // The second output is compared with the first, not with CALENDARS. Layout may differ from
        // the input, but written text must load and write back unchanged.
        assertEquals(written, again.get(0).toCal());

        iCalEvent event = (iCalEvent) again.get(0).getSubComponents().get(0);
        assertEquals(new GregorianCalendar(2026, 11, 14, 8, 0).getTime(), event.dtstart);
        assertEquals("Mathematik, Teil 1", event.summary);
        assertEquals("Beginn 08:00 Uhr", event.description);
        assertEquals("A106", event.getOtherAttribute("X-ROOM"));
        assertEquals("-PT15M", ((iCalAlarm) event.getSubComponents().get(0)).getOtherAttribute("TRIGGER"));
    }
}
