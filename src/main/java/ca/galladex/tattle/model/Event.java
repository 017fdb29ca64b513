/*
 * Event record carrying only its numeric id, with no other data.
 */
package ca.galladex.tattle.model;

public class Event {
    public long id;
}
