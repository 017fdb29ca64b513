/*
 * Mutable record of one device: identity, contact addresses, last-update time, and preferences for
 * alerts, level thresholds and tank dimensions, all as public fields with no checks.
 */
package ca.galladex.tattle.model;

import java.util.Date;

public class Device {
    public long id;
    public long groupId;

    public String uniqueId;
    public String name;
    public String phonePrimary;
    public String phoneSecondary;
    public String emailPrimary;
    public String emailSecondary;
    public String category;
    public String mtype;
    public String command;
    public String status;

    public Date lastUpdate;

    // Preferences
    public int interval;

    public boolean sendMessage;
    public boolean sendEmail;

    public boolean saveWeather;
    public double  levelHigh;
    public double  levelLow;
    public double  levelZero;
    public int     capacity;

    public String  tankType;
    /**
     * Text form held apart from densityValue; nothing here keeps the two consistent.
     */
    public String  density;
    public double  densityValue;
    public int     tankHeight;
    public double  tankLength;

    public String type;
}
