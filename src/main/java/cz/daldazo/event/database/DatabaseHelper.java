/*
 * Opens the app's SQLite database through ORMLite and maps seven entity classes to tables. The
 * first open calls onCreate to build every table. Any later open with a different stored version
 * calls onUpgrade, which drops all seven tables and rebuilds them empty, so stored data does not
 * survive a version change. Callers reach the tables through the get...Dao methods; each creates
 * its DAO on first use and returns the same instance afterwards.
 */
package cz.daldazo.event.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import cz.daldazo.event.entity.CateringEvent;
import cz.daldazo.event.entity.EveningEvent;
import cz.daldazo.event.entity.Food;
import cz.daldazo.event.entity.NotificationEntity;
import cz.daldazo.event.entity.Speaker;
import cz.daldazo.event.entity.TalkEvent;
import cz.daldazo.event.entity.TextEntity;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "VW_EVENT_DATABASE";
    /**
     * Raising this number makes every existing install run onUpgrade on its next open, which wipes
     * and recreates all tables.
     */
    private static final int DATABASE_VERSION = 18;

    private Dao<NotificationEntity, Long> notificationDao = null;
    private Dao<TextEntity, Long> textDao = null;
    private Dao<Speaker, Long> speakerDao = null;
    private Dao<TalkEvent, Long> talksDao = null;
    private Dao<CateringEvent, Long> cateringDao = null;
    private Dao<Food, Long> foodDao = null;
    private Dao<EveningEvent, Long> eveningDao = null;

    /**
     * Passing null as the cursor factory keeps SQLite's default cursors.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Tables are created one after another. A SQLException on one skips all later ones and is
        // only logged, so the database can be left with a subset of the tables.
        try {
            TableUtils.createTable(connectionSource, NotificationEntity.class);
            TableUtils.createTable(connectionSource, TextEntity.class);
            TableUtils.createTable(connectionSource, Speaker.class);
            TableUtils.createTable(connectionSource, TalkEvent.class);
            TableUtils.createTable(connectionSource, CateringEvent.class);
            TableUtils.createTable(connectionSource, Food.class);
            TableUtils.createTable(connectionSource, EveningEvent.class);

        } catch (SQLException e) {
            Log.e("CREATING DB FAILED: ", e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // The old and new version numbers are ignored, so every upgrade path is the same full drop
        // and rebuild. The true flag makes dropTable ignore errors such as a table that does not
        // exist yet.
        try {
            TableUtils.dropTable(connectionSource, NotificationEntity.class, true);
            TableUtils.dropTable(connectionSource, TextEntity.class, true);
            TableUtils.dropTable(connectionSource, Speaker.class, true);
            TableUtils.dropTable(connectionSource, TalkEvent.class, true);
            TableUtils.dropTable(connectionSource, CateringEvent.class, true);
            TableUtils.dropTable(connectionSource, Food.class, true);
            TableUtils.dropTable(connectionSource, EveningEvent.class, true);

        } catch (SQLException e) {
            Log.e("CREATING DB FAILED: ", e.getMessage());
        }

        // Runs after the drops even if one of them threw, creating the tables again in the same
        // order as on the first open.
        onCreate(database, connectionSource);
    }

    /**
     * Creates the DAO on the first call and caches it in the field. If getDao throws, the field
     * stays null and the next call tries again. The six getters below follow the same pattern.
     */
    public Dao<NotificationEntity, Long> getNotificationDao() throws SQLException {
        if (notificationDao == null) {
            notificationDao = getDao(NotificationEntity.class);
        }
        return notificationDao;
    }

    public Dao<TextEntity, Long> getTextDao() throws SQLException {
        if (textDao == null) {
            textDao = getDao(TextEntity.class);
        }
        return textDao;
    }

    public Dao<Speaker, Long> getSpeakerDao() throws SQLException {
        if (speakerDao == null) {
            speakerDao = getDao(Speaker.class);
        }
        return speakerDao;
    }

    public Dao<TalkEvent, Long> getTalksDao() throws SQLException {
        if (talksDao == null) {
            talksDao = getDao(TalkEvent.class);
        }
        return talksDao;
    }

    public Dao<CateringEvent, Long> getCateringDao() throws SQLException {
        if(cateringDao == null) {
            cateringDao = getDao(CateringEvent.class);
        }
        return cateringDao;
    }

    public Dao<Food, Long> getFoodDao() throws SQLException {
        if(foodDao == null) {
            foodDao = getDao(Food.class);
        }
        return foodDao;
    }

    public Dao<EveningEvent, Long> getEveningDao() throws SQLException {
        if(eveningDao == null) {
            eveningDao = getDao(EveningEvent.class);
        }
        return eveningDao;
    }
}
