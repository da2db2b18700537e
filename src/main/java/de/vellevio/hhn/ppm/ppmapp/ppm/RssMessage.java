/*
 * Holder for one feed item; read marks it visited.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

public class RssMessage {
    public String title;
    public String description;
    public String link;
    public boolean read;
}
