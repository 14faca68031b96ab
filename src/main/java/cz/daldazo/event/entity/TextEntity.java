package cz.daldazo.event.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One text of the event, found by its slug. For type "image" the text is a picture URL, replaced
 * by the local file path once the picture is downloaded.
 */
@DatabaseTable(tableName = "texts")
public class TextEntity {

    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String slug;

    @DatabaseField
    private String text;

    @DatabaseField
    private String type;

    public TextEntity() {
    }

    public TextEntity(JSONObject json) {
        try {
            if (json != null) {
                slug = json.getString("slug");
                text = json.getString("text");
                type = json.getString("type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }
}
