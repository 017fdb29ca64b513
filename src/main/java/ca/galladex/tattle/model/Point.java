/*
 * Named map point with latitude, longitude and an icon string.
 */
package ca.galladex.tattle.model;

public class Point {
    public long id;

    public String name;
    public double latitude;
    public double longitude;
    public String icon;
}
