package cz.daldazo.event.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One meal of a catering. The id is the server's item id, so a meal downloaded again maps to the
 * same row, and a vote sends this id. The foreign event puts the meal into
 * CateringEvent.foodsList.
 */
@DatabaseTable(tableName = "food")
public class Food {

    @DatabaseField(canBeNull = false, id = true)
    private long id;

    @DatabaseField(foreign = true)
    private CateringEvent event;

    @DatabaseField
    private String name;

    @DatabaseField
    private long position;

    public Food() {
    }

    public Food(JSONObject json) {
        try {
            if (json != null) {
                id = json.getLong("id");
                name = json.getString("name");
                position = json.isNull("position") ? 0 : json.getLong("position");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setEvent(CateringEvent event) {
        this.event = event;
    }
}
