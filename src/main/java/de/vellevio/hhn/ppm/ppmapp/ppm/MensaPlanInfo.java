/*
 * Holds one parsed list row: its heading text and its plan text.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

public class MensaPlanInfo {

    String date, information;

    public MensaPlanInfo(String date, String information) {
        this.date = date;
        this.information = information;
    }
}
