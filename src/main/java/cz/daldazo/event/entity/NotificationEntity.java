/*
 * Maps one notification, as the server sends it in JSON, onto a row of the notifications table
 * through ORMLite annotations. The JSON constructor reads each field in turn, putting in defaults
 * where the server gives no value, and passes the nested date through MainActivity.formatDate. The
 * getters and setters let the database and the screens read and change the row.
 */
package cz.daldazo.event.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import cz.daldazo.event.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification sent to this device. type is group, talk, catering or evening; objectId is the
 * server id of the linked item, or -1 when nothing is linked. date is "yyyy-MM-dd HH:mm".
 */
@DatabaseTable(tableName = "notifications")
public class NotificationEntity {

    /**
     * Nothing in the JSON sets the id; it stays null until the database assigns one on insert.
     */
    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String type;

    @DatabaseField
    private long objectId = -1;

    @DatabaseField
    private String title;

    @DatabaseField
    private String description;

    @DatabaseField
    private String date;

    /**
     * ORMLite needs a no-argument constructor to build rows when it reads them back.
     */
    public NotificationEntity() {
    }

    public NotificationEntity(JSONObject json) {
        try {
            if (json != null) {
                type = json.getString("type");
                // isNull is true both for a missing key and for a JSON null, so either one gives
                // -1.
                objectId = json.isNull("objectId") ? -1 : json.getLong("objectId");
                title = json.getString("title");
                description = json.isNull("description") ? "" : json.getString("description");
                // The date arrives as an object whose own "date" key holds the text that
                // formatDate converts.
                date = MainActivity.formatDate(json.getJSONObject("date").getString("date"));
            }
        } catch (JSONException e) {
            // A failed key stops the reading, so the fields read before it are kept and the later
            // ones stay at their defaults.
            e.printStackTrace();
        }
    }

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
