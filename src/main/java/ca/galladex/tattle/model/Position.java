/*
 * Location report for the device named by deviceId, with separate device, server and fix times,
 * coordinates, motion and a validity flag.
 */
package ca.galladex.tattle.model;

import java.util.Date;
import java.util.Map;

public class Position {
    public long id;
    public long deviceId;

    public String address;
    public double altitude;
    public Date deviceTime;
    public Date serverTime;
    public Date fixTime;
    public double latitude;
    public double longitude;
    public double course;
    public double speed;
    public boolean valid;
    public String protocol;

    /**
     * Extra values by name, typed as Object, so readers must cast them.
     */
    public Map<String, Object> attributes;
}
