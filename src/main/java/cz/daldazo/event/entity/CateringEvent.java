/*
 * Catering slot of an event, built from server JSON and stored in the catering table with the
 * server's id as its primary key. Talks and evening items differ: they keep the server id in aid
 * beside a generated id. Its foods live in an ORMLite foreign collection. The DAO creates that
 * collection in the JSON constructor, and because it is eager it loads together with the catering.
 */
package cz.daldazo.event.entity;

import com.j256.ormlite.dao.Dao;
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

@DatabaseTable(tableName = "catering")
public class CateringEvent extends Event {
    @DatabaseField(canBeNull = false, id = true)
    private long id;

    @DatabaseField
    private long event;

    @DatabaseField(canBeNull = false)
    private String name;

    @DatabaseField
    private String timeFrom;

    @DatabaseField
    private String timeTo;

    @ForeignCollectionField(eager = true)
    private Collection<Food> foodsList;

    @DatabaseField
    private long rated;

    public CateringEvent() {
    }

    /**
     * If json is null or a key is missing, parsing stops and the remaining fields keep Java
     * defaults. foodsList is set only after both times parse, and addFood and getFoodsList need it
     * to be non-null.
     */
    public CateringEvent(JSONObject json, Dao<CateringEvent, Long> cateringDao) {
        try {

            if (json != null) {
                id = json.getLong("id");
                event = json.getLong("event");
                name = json.getString("name");
                timeFrom = MainActivity.formatDate(json.getJSONObject("timeFrom").getString("date"));
                timeTo = MainActivity.formatDate(json.getJSONObject("timeTo").getString("date"));
                foodsList = cateringDao.getEmptyForeignCollection("foodsList");
                // Parsed items start with -1 here, whereas the no-arg constructor leaves 0.
                rated = -1;
            }
        } catch (JSONException | SQLException e) {
            e.printStackTrace();
        }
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

    /**
     * Returns a copy, so adding to or removing from the result leaves the stored collection
     * unchanged; use addFood to add.
     */
    public List<Food> getFoodsList() {
        return new ArrayList<>(foodsList);
    }

    public void setFoodsList(Collection<Food> foodsList) {
        this.foodsList = foodsList;
    }

    /**
     * Takes the text after the first space of each stored time. For timeFrom "d 12:00" and timeTo
     * "d 13:00" the result is "12:00 - 13:00"; with only timeTo set it is " - 13:00". A value
     * without a space throws ArrayIndexOutOfBoundsException.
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

    /**
     * Always null, because catering has no description field.
     */
    @Override
    public String getDescription() {
        return null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRated() {
        return rated;
    }

    public void setRated(long rated) {
        this.rated = rated;
    }

    public void addFood(Food food) {
        foodsList.add(food);
    }

    @Override
    public long getEvent() {
        return event;
    }

    public void setEvent(long event) {
        this.event = event;
    }

}
