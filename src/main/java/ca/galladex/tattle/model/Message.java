/*
 * Groups devices, positions and events in one object; each collection starts null.
 */
package ca.galladex.tattle.model;

import java.util.Collection;

public class Message {
    public Collection<Device> devices;
    public Collection<Position> positions;
    public Collection<Event> events;
}
