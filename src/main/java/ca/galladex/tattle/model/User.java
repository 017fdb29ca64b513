/*
 * User record with admin and read-only flags and a saved map view.
 */
package ca.galladex.tattle.model;

public class User {
    public long id;
    public String name;

    public boolean admin;
    public boolean readonly;

    public double latitude;
    public double longitude;
    public int zoom;
}
