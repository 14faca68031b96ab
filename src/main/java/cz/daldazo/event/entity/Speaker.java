/*
 * Speaker parsed from server JSON and stored in the speakers table, with a generated local id and
 * the server id in aid. Its talkEvent column links it to one TalkEvent, and that talk's eager
 * speakerList is filled from the rows that point at it. foreignAutoRefresh loads the whole talk
 * whenever a speaker is read.
 */
package cz.daldazo.event.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "speakers")
public class Speaker {
    /**
     * useGetSet makes ORMLite read and write the id through getId and setId rather than through
     * the field.
     */
    @DatabaseField(generatedId = true, useGetSet = true)
    private long id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private TalkEvent talkEvent;

    @DatabaseField(canBeNull = false)
    private long aid;

    @DatabaseField(canBeNull = false)
    private String name;

    @DatabaseField(canBeNull = false)
    private String surname;

    @DatabaseField
    private String description;

    @DatabaseField
    private String photo;

    public Speaker() {
    }

    /**
     * A missing name or surname becomes an empty string, so the not-null columns can be saved.
     */
    public Speaker(JSONObject json) {
        try {
            if (json != null) {
                // id is the only required key. If it is missing, every field stays null or 0, so
                // the null name and surname cannot go into their not-null columns.
                aid = json.getLong("id");
                name = json.isNull("name") ? "" : json.getString("name");
                surname = json.isNull("surname") ? "" : json.getString("surname");
                description = json.isNull("description") ? "" : json.getString("description");
                // An absent photo becomes the string "null" rather than a Java null.
                photo = json.isNull("photo") ? "null" : json.getString("photo");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getDescription() {
        return description;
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

    /**
     * Joins the two parts with one space even when a part is empty: name "First" and surname ""
     * give "First ".
     */
    public String getFullName() {
        return name + " " + surname;
    }

    public long getAid() {
        return aid;
    }

    public void setAid(long aid) {
        this.aid = aid;
    }

    public TalkEvent getTalkEvent() {
        return talkEvent;
    }

    public void setTalkEvent(TalkEvent talkEvent) {
        this.talkEvent = talkEvent;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
