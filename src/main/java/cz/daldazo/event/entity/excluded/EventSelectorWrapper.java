/*
 * Groups event selectors under one name, and equality and hashing use that name alone.
 */
package cz.daldazo.event.entity.excluded;

import java.util.ArrayList;
import java.util.List;

public class EventSelectorWrapper {

    private String name;
    /**
     * Null after the one-argument constructor until addEvent or setEvents supplies a list, so
     * getEvents can return null.
     */
    private List<EventSelector> events;

    public EventSelectorWrapper(String name){
        this.name = name;
    }

    public EventSelectorWrapper(String name, List<EventSelector> events) {
        this.name = name;
        this.events = events;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<EventSelector> getEvents() {
        return events;
    }

    public void setEvents(List<EventSelector> events) {
        this.events = events;
    }

    public void addEvent(EventSelector eventSelector) {
        // Creates the list on first use; otherwise a list passed in earlier is appended to
        // directly.
        if(events == null) events = new ArrayList<>();
        events.add(eventSelector);
    }

    @Override
    public boolean equals(Object o) {
        // Wrappers with equal names are equal even when their event lists differ, which matches
        // hashCode.
        return o != null && o instanceof EventSelectorWrapper && ((EventSelectorWrapper)o).getName().equals(getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
