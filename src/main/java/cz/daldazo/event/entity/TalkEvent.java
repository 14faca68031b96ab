/*
 * Talk of an event, parsed from server JSON into the talks table with a generated local id and the
 * server id in aid. Its speakers form an eager ORMLite foreign collection, filled from the Speaker
 * rows whose talkEvent points at this talk and loaded together with the talk. getTime formats the
 * stored start and end for display, and getDescription returns the talk's text.
 */
package cz.daldazo.event.entity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import cz.daldazo.event.MainActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "talks")
public class TalkEvent extends Event {
    /**
     * useGetSet makes ORMLite go through getId and setId for this column.
     */
    @DatabaseField(generatedId = true, useGetSet = true)
    private long id;

    @DatabaseField(canBeNull = false)
    private long aid;

    @DatabaseField(canBeNull = false)
    private String name;

    @DatabaseField
    private long event;

    @DatabaseField
    private String timeFrom;

    @DatabaseField
    private String timeTo;

    @DatabaseField
    private String description;

    @DatabaseField
    private String photo;

    /**
     * Declared as a Collection but set from ForeignCollection instances. It stays null until the
     * JSON constructor or ORMLite fills it.
     */
    @ForeignCollectionField(eager = true)
    private Collection<Speaker> speakerList;

    @SuppressWarnings("unused")
    public TalkEvent() {
    }

    /**
     * Unlike evening items, timeFrom, timeTo and description are required. A missing key stops
     * parsing there; speakerList is set first, so addSpeaker and getSpeakerList still work.
     */
    public TalkEvent(JSONObject json, Dao<TalkEvent, Long> talksDao) {

        try {
            if (json != null) {
                speakerList = talksDao.getEmptyForeignCollection("speakerList");
                aid = json.getLong("id");
                name = json.getString("name");
                event = json.getLong("event");
                timeFrom = MainActivity.formatDate(json.getJSONObject("timeFrom").getString("date"));
                timeTo = MainActivity.formatDate(json.getJSONObject("timeTo").getString("date"));
                description = json.getString("description");
                photo = json.isNull("photo") ? "null" : json.getString("photo");
            }
        } catch (JSONException | SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds to the collection the DAO created. On an instance built with the no-arg constructor and
     * never loaded, speakerList is null.
     */
    public void addSpeaker(Speaker speaker) {
        speakerList.add(speaker);
    }

    public long getAid() {
        return aid;
    }

    public void setAid(long aid) {
        this.aid = aid;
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

    public void setSpeakerList(ForeignCollection<Speaker> speakerList) {
        this.speakerList = speakerList;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * Returns a copy, so changes to the result do not reach the collection. On an instance whose
     * collection was never set, it throws NullPointerException.
     */
    public List<Speaker> getSpeakerList() {
        return new ArrayList<>(speakerList);
    }

    /**
     * Takes the text after the first space of each time: timeFrom "d 09:00" and timeTo "d 09:45"
     * give "09:00 - 09:45". With only timeTo set, the result starts with " - ".
     */
    @Override
    public String getTime() {
        String time = "";
        if (timeFrom != null) {
            time += timeFrom.split(" ")[1];
        }

        if (timeTo != null) {
            time += " - " + timeTo.split(" ")[1];
        }

        return time;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getEvent() {
        return event;
    }

    public void setEvent(long event) {
        this.event = event;
    }
}
