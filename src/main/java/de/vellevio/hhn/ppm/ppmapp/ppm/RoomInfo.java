/*
 * Plain data holder for a room with empty defaults.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

public class RoomInfo {
    public String roomName = "";
    public int roomID = 0;
    public String freeUntilText = "";
    public String iCalString = "";
}
