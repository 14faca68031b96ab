/*
 * Handles an incoming push message on the IntentService worker thread. When the message carries
 * both a title and a body, it asks the server's "notification" endpoint for notifications, with
 * the device's ANDROID_ID in a header. A successful response replaces the whole local notification
 * table, and the last entry of the list is shown. It appears as a system notification when the app
 * is not in front, or as a local broadcast when it is. The database work and the showing run in a
 * Runnable posted to the main looper.
 */
package cz.daldazo.event.gcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import cz.daldazo.event.MainActivity;
import cz.daldazo.event.ProgramFragment;
import cz.daldazo.event.R;
import cz.daldazo.event.api.ApiRequest;
import cz.daldazo.event.database.DatabaseHelper;
import cz.daldazo.event.entity.NotificationEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GcmMessageHandler extends IntentService {

    public static final String NOTIFICATION_ACTIVITY = "cz.daldazo.event.NOTIFICATION_ACTIVITY";

    private DatabaseHelper helper;

    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        NotificationEntity notificationEntity = new NotificationEntity();

        // Builds an entity from the message extras, with fallbacks of type "default" and object id
        // -1 when those keys are absent.
        if(extras.containsKey("type")) {
            notificationEntity.setType(extras.getString("type"));
        } else {
            notificationEntity.setType("default");
        }

        if(extras.containsKey("object_id")) {
            // The id arrives as a string, and Long.parseLong throws NumberFormatException for
            // non-numeric text.
            notificationEntity.setObjectId(Long.parseLong(extras.getString("object_id")));
        } else {
            notificationEntity.setObjectId(-1L);
        }

        if(extras.containsKey("gcm.notification.title")) {
            notificationEntity.setTitle(extras.getString("gcm.notification.title"));
        }

        if(extras.containsKey("gcm.notification.body")) {
            notificationEntity.setDescription(extras.getString("gcm.notification.body"));
        }

        notificationEntity.setDate(ProgramFragment.format.format(Calendar.getInstance().getTime()));

        // A message without both a title and a body starts no fetch.
        if(notificationEntity.getTitle() != null && notificationEntity.getDescription() != null) {

            retrieveAllNotifications(notificationEntity);

        }

        // Runs for every intent, whether or not a fetch was started.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    private void retrieveAllNotifications(final NotificationEntity entity) {

        ApiRequest notifications = new ApiRequest("notification");

        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        // The device is identified by its ANDROID_ID, sent under the header name
        // MainActivity.NOTIFICATION_DEVICE_ID.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        headers.add(new Pair<String, String>(MainActivity.NOTIFICATION_DEVICE_ID, android_id));

        notifications.setHeaders(headers);

        notifications.setFinishListener(new ApiRequest.OnRequestFinishListener() {
            @Override
            public void onMainFinish(ApiRequest request, String response) {

                // A failed request is dropped, and nothing is stored or shown.
                if(request.requestIsOK()) {

                    try {

                        final List<NotificationEntity> entities = new ArrayList<>();

                        JSONObject data = new JSONObject(new JSONTokener(response));

                        // "data" may be an array, giving one entity per element, or a single
                        // object, giving one entity. If it is neither, getJSONObject throws and
                        // nothing is stored.
                        if(data.optJSONArray("data") != null) {
                            JSONArray dataArray = data.getJSONArray("data");

                            for(int i = 0; i < dataArray.length(); ++i) {
                                entities.add(new NotificationEntity((JSONObject)dataArray.get(i)));
                            }
                        } else {
                            entities.add(new NotificationEntity(data.getJSONObject("data")));
                        }

                        // The parsed list moves to the main thread, where the database replacement
                        // and the notification run.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                try {

                                    // This helper is released after the try, so it is released
                                    // even when an SQLException ends the work early.
                                    DatabaseHelper helper = OpenHelperManager.getHelper(getApplicationContext(), DatabaseHelper.class);

                                    Dao<NotificationEntity, Long> notificationDao = helper.getNotificationDao();

                                    // Every stored notification is deleted before the new ones are
                                    // inserted, so the table matches the latest response. An empty
                                    // "data" array leaves the table empty.
                                    notificationDao.deleteBuilder().delete();
                                    if(entities.size() > 0) {
                                        for(NotificationEntity entity : entities) {
                                            notificationDao.create(entity);
                                        }

                                        // Shows the last element of the server list; an empty
                                        // list shows nothing.
                                        showNotification(entities.get(entities.size() - 1));
                                    }

                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                OpenHelperManager.releaseHelper();

                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onBackgroundFinish(ApiRequest request, String response) {

            }
        });

        notifications.setLogEnabled(true);
        notifications.execute();

    }

    private void showNotification(NotificationEntity entity) {

        // A system notification is posted only when the app is not in front. Otherwise open
        // screens are told through a local broadcast.
        if(!isAppInFront(getApplicationContext())) {

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // build notification
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.notification)
                            .setContentTitle(entity.getTitle())
                            .setContentText(entity.getDescription())
                            .setAutoCancel(true)
                            .setSound(soundUri);

            Intent intent = new Intent(this, MainActivity.class);
            // Tapping the notification opens MainActivity with the notification's id under
            // NOTIFICATION_ACTIVITY.
            intent.putExtra(NOTIFICATION_ACTIVITY, entity.getId());

            // The request code is the notification's id, so each notification keeps its own
            // extras; FLAG_UPDATE_CURRENT would otherwise give an older one the newest id.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(
                            this, /*Request code*/entity.getId().intValue(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pendingIntent);
            // The entity id, narrowed to int, is also the notification id, so a new notification
            // with the id of one still shown replaces it.
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Build the notification and issues it with notification manager.
            mNotificationManager.notify(entity.getId().intValue(), mBuilder.build());

            // Sets the NEW_NOTIFICATIONS flag to true. commit() writes it to storage before
            // returning.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(MainActivity.NEW_NOTIFICATIONS, true).commit();

        } else {

            // Receivers must register for this exact action string, which is not the
            // NOTIFICATION_ACTIVITY constant.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                    new Intent("cz.daldazo.event.cz.volkswagen.event.NOTIFICATION_ACTIVITY"));

        }

    }

    /**
     * Asks for this process's importance, which is foreground only while one of its screens is in
     * front; a task left in the background does not count. Any exception yields false, which is
     * treated as background.
     */
    public static boolean isAppInFront(Context context) {
        boolean isInForeground = false;
        try {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            // getMyMemoryState fills the passed object with this process's state, including its
            // importance.
            ActivityManager.getMyMemoryState(process);
            isInForeground = process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isInForeground;
    }

}
