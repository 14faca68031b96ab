/*
 * Common schedule-item shape shared by talks, catering and evening items, so code can handle them
 * through one type.
 */
package cz.daldazo.event.entity;

public abstract class Event {
    public abstract String getTimeFrom();
    public abstract String getTimeTo();
    public abstract String getTime();
    public abstract String getTitle();
    public abstract String getDescription();
    public abstract long getEvent();
}
