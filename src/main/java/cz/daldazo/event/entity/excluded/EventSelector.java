/*
 * Holds one event's data as plain mutable fields: an id, location text, a start and end TimeStamp,
 * photo and description strings, three boolean flags, a Module of feature switches and a default
 * group id. It is filled either through the full constructor or field by field with setters, and
 * no value is checked.
 */
package cz.daldazo.event.entity.excluded;

public class EventSelector {

    private long id;
    private String location;
    /**
     * Start and end are kept as TimeStamp objects, and TimeStamp.getFormatedTimeStamps turns such
     * a pair into one display string. Nothing here checks that timeTo follows timeFrom.
     */
    private TimeStamp timeFrom;
    private TimeStamp timeTo;
    private String photo;
    private String description;
    /**
     * These three flags are plain booleans, and no password text is stored in this class.
     */
    private boolean password;
    private boolean cateringPassword;
    private boolean privateZonePassword;
    private Module modules;

    /**
     * Neither constructor sets this, so it stays 0 until setDefaultGroupId is called.
     */
    private int defaultGroupId;

    /**
     * Leaves every reference null and every boolean false until setters fill them.
     */
    public EventSelector() {
    }

    /**
     * Stores the given TimeStamp and Module references themselves, so later changes to those
     * objects show through this selector.
     */
    public EventSelector(long id, String location, TimeStamp timeFrom, TimeStamp timeTo, String photo, String description, boolean password, boolean cateringPassword, boolean privateZonePassword, Module modules) {
        this.id = id;
        this.location = location;
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
        this.photo = photo;
        this.description = description;
        this.password = password;
        this.cateringPassword = cateringPassword;
        this.privateZonePassword = privateZonePassword;
        this.modules = modules;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public TimeStamp getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(TimeStamp timeFrom) {
        this.timeFrom = timeFrom;
    }

    public TimeStamp getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(TimeStamp timeTo) {
        this.timeTo = timeTo;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Module getModules() {
        return modules;
    }

    public void setModules(Module modules) {
        this.modules = modules;
    }

    public int getDefaultGroupId() {
        return defaultGroupId;
    }

    public void setDefaultGroupId(int defaultGroupId) {
        this.defaultGroupId = defaultGroupId;
    }

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public boolean isCateringPassword() {
        return cateringPassword;
    }

    public void setCateringPassword(boolean cateringPassword) {
        this.cateringPassword = cateringPassword;
    }

    public boolean isPrivateZonePassword() {
        return privateZonePassword;
    }

    public void setPrivateZonePassword(boolean privateZonePassword) {
        this.privateZonePassword = privateZonePassword;
    }
}
