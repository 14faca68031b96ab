/*
 * Evening program item of an event, parsed from server JSON into the evening table with a
 * generated local id and the server id kept in aid. Unlike talks, most keys are optional. A
 * missing or null timeFrom or timeTo stays null, a missing description becomes an empty string, a
 * missing photo becomes the text "null" and a missing position becomes 0. getTime joins whichever
 * of the two times exist.
 */
package cz.daldazo.event.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import cz.daldazo.event.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "evening")
public class EveningEvent extends Event {

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(canBeNull = false)
    private long aid;

    @DatabaseField(canBeNull = false)
    private String name;

    @DatabaseField(canBeNull = true)
    private long event;

    @DatabaseField
    private String timeFrom;

    @DatabaseField
    private String timeTo;

    @DatabaseField
    private String description;

    @DatabaseField
    private String photo;

    @DatabaseField
    private int position;

    public EveningEvent() {
    }

    /**
     * id, name and event are required. If one is missing, the JSONException is printed, and that
     * field and every field after it keep their defaults.
     */
    public EveningEvent(JSONObject json) {
        try {
            if (json != null) {
                aid = json.getLong("id");
                name = json.getString("name");
                event = json.getLong("event");
                timeFrom = json.isNull("timeFrom") ? null : MainActivity.formatDate(json.getJSONObject("timeFrom").getString("date"));
                timeTo = json.isNull("timeTo") ? null : MainActivity.formatDate(json.getJSONObject("timeTo")
                        .getString("date"));
                description = json.isNull("description") ? "" : json.getString("description");
                // A missing photo is stored as the four-letter string "null", not as a Java null,
                // matching Speaker and TalkEvent.
                photo = json.isNull("photo") ? "null" : json.getString("photo");
                position = json.isNull("position") ? 0 : json.getInt("position");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public void setDescription(String description) {
        this.description = description;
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

    /**
     * Uses the part after the first space of each time. For timeFrom "d 19:00" and timeTo "d
     * 22:00" it gives "19:00 - 22:00"; with only one set it gives just that time, and with neither
     * it gives an empty string.
     */
    public String getTime() {
        String time = "";
        if (timeFrom != null && timeTo != null) {
            time += timeFrom.split(" ")[1] + " - " + timeTo.split(" ")[1];
        } else if (timeFrom != null && timeTo == null) {
            time += timeFrom.split(" ")[1];
        } else if (timeFrom == null && timeTo != null) {
            time += timeTo.split(" ")[1];
        }

        return time;
    }

    @Override
    public String getTitle() {
        return name;
    }

    /**
     * Server id of the item; getId returns the local generated key instead.
     */
    public long getAid() {
        return aid;
    }

    public void setAid(long aid) {
        this.aid = aid;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public long getEvent() {
        return event;
    }

    public void setEvent(long event) {
        this.event = event;
    }
}
