/*
 * Drives the app's push path end to end under Robolectric: the notification list screen, GCM
 * messages handled in the background and in front, device registration with the server, the
 * half-hourly content refresh and the picture download. push seeds the server with a notification,
 * sends the GCM receive broadcast, then runs the message handler service by hand. appInFront sets
 * the activity manager's task and process lists so the handler sees the app as foreground or
 * background. Results are read from the stored notification count, the notification manager
 * shadow, shared preferences and the action bar bubble drawable.
 */
package cz.daldazo.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import cz.daldazo.event.entity.Speaker;
import cz.daldazo.event.gcm.GcmMessageHandler;

/**
 * Jobs 15 to 19: the notification list, push messages, push registration, the half-hourly
 * refresh and the picture download.
 */
public class PushTest extends AppFixture {

    /**
     * Counts the rows of the notification table, narrowed to int; the Praha event starts with 4
     * and each push in these tests adds one.
     */
    private int notificationsStored() throws Exception {
        return (int) activity.getDatabaseHelper().getNotificationDao().countOf();
    }

    /** The organisers send a notification about talk 101, and GCM delivers its message. */
    private void push(int id) throws Exception {
        // The server entry is added before the message because the stored count follows the
        // server's list for the chosen event, not the message: 5 after this push for event 1, but
        // 0 when event 3 is chosen.
        server.addNotification(new JSONObject("{id: " + id + ", event: 1, type: 'talk', objectId: 101, title: 'Nový sál',"
                + " description: 'Zahájení je v sále B.', date: {date: '2016-06-10 08:30:00.000000', timezone_type: 3, timezone: 'Europe/Prague'}}"));
        // Shaped as GCM delivers it: the c2dm RECEIVE action, the data keys type and object_id,
        // and the notification title and body extras.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "talk").putExtra("object_id", "101")
                .putExtra("gcm.notification.title", "Nový sál").putExtra("gcm.notification.body", "Zahájení je v sále B.");
        context().sendBroadcast(message);
        // Runs the main looper so the receiver handles the broadcast and asks for the service.
        idle();
        // Robolectric only records a started service, so the recorded intent is taken and checked
        // to target GcmMessageHandler.
        Intent handler = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmMessageHandler.class.getName(), handler.getComponent().getClassName());
        // Runs the IntentService directly: create, then startCommand with flags 0 and start id 1,
        // which makes it handle the recorded intent.
        Robolectric.buildIntentService(GcmMessageHandler.class, handler).create().startCommand(0, 1);
    }

    /** The app's task stays alive in the background too; only the process's importance tells. */
    private void appInFront(boolean front) {
        // A task whose base activity is MainActivity is listed in both cases, so only the
        // importance differs: FOREGROUND for front, SERVICE for background.
        ActivityManager manager = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(activity, MainActivity.class);
        shadowOf(manager).setTasks(Collections.singletonList(task));
        // This process's package name and pid are used so the handler's lookup finds it.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    /**
     * Returns the resource id the bubble's drawable came from; tests compare it with ic_buble and
     * ic_buble_new.
     */
    private int bubble() {
        return shadowOf(((ImageView) activity.findViewById(R.id.action_bar_right_right_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void notificationListIsNewestFirstAndOpensWhatEachLinks() {
        openEvent("Praha", null);
        click(activity.findViewById(R.id.action_bar_right_right_button));
        // The right-right action bar button opens the list; the 4 stored notifications come back
        // newest first.
        ListView list = (ListView) waitForScreen(NotificationFragment.class).getView().findViewById(R.id.notifications_list);
        assertEquals(4, list.getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Večerní koncert", ((TextView) newest.findViewById(R.id.notification_title)).getText().toString());
        // Row 0 is the newest and shows its time before the day and Czech month name.
        assertEquals("16:00, 10. června 2016", ((TextView) newest.findViewById(R.id.notification_date)).getText().toString());
        // The last row links to a screen, so its go marker is visible.
        assertEquals(View.VISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.notification_go).getVisibility());

        // Target screens in row order: evening event, food detail, talk, group chooser.
        Class<?>[] screens = {EveningEventFragment.class, FoodEventDetailFragment.class, PresentationFragment.class, GroupChooserFragment.class};
        for (int row = 0; row < screens.length; row++) {
            clickRow(list, row);
            waitForScreen(screens[row].asSubclass(android.app.Fragment.class));
            activity.onBackPressed();
            // The list is fetched again from the screen shown after back, so the next click goes
            // to the list now on screen.
            list = (ListView) waitForScreen(NotificationFragment.class).getView().findViewById(R.id.notifications_list);
        }
    }

    @Test
    public void pushInTheBackgroundPostsANotificationWhoseTapOpensTheTalk() throws Exception {
        openEvent("Praha", null);
        // In the background the handler posts a system notification instead of updating the open
        // screen.
        appInFront(false);
        push(6);
        final NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polled, since the notification is posted only after the handler's download finishes.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        // 4 stored plus the pushed one.
        assertEquals(5, notificationsStored());
        // The flag is kept so the bubble can show unread notifications later.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(MainActivity.NEW_NOTIFICATIONS, false));

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The pending intent's saved intent is exactly what a tap would deliver.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // A fresh activity with that intent stands for a tap with the app not running: it opens
        // the talk, titled with its span 09:00 - 09:30.
        activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(current() instanceof PresentationFragment);
        assertEquals("09:00 - 09:30", ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString());
        activity.onBackPressed();
        // Back lands on the program, so the talk is opened on top of it.
        assertTrue(current() instanceof ProgramFragment);

        // The same tap while the activity runs arrives through newIntent and must also open the
        // talk.
        controller.newIntent(tap);
        activity = controller.get();
        assertTrue(current() instanceof PresentationFragment);
    }

    @Test
    public void pushInFrontReloadsAnOpenListAndMarksTheBubble() throws Exception {
        openEvent("Praha", null);
        appInFront(true);

        click(activity.findViewById(R.id.action_bar_right_right_button));
        final ListView list = (ListView) waitForScreen(NotificationFragment.class).getView().findViewById(R.id.notifications_list);
        push(6);
        // In front, an open list reloads itself to the 5 rows.
        waitFor(() -> list.getCount() == 5);

        activity.onBackPressed();
        waitForScreen(NavigationFragment.class);
        // On the menu the bubble is plain until the next push arrives.
        assertEquals(R.drawable.ic_buble, bubble());
        push(7);
        waitFor(() -> bubble() == R.drawable.ic_buble_new);
        // 4 stored plus pushes 6 and 7.
        assertEquals(6, notificationsStored());
    }

    @Test
    public void aPushWhoseListIsEmptyEmptiesTheStoredOneAndPostsNothing() throws Exception {
        openEvent("Praha", null);
        appInFront(false);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong(IntroFragment.KEY_CHOSEN_EVENT_ID, 3).commit();
        activity.updateGcmWhenEventSelected();
        // The wait makes sure the server has device-1 on event 3 before the push, so the download
        // that follows asks for event 3, whose list is empty.
        waitFor(() -> "3".equals(server.getDevice("device-1").optString("event_id")));
        push(6);
        waitFor(() -> notificationsStored() == 0);
        // Lets any posting still queued run before checking that none was made.
        idle();
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void registrationSendsTheTokenAndSendsItAgainForAnotherEvent() throws Exception {
        launch();
        waitFor(() -> server.getDevice("device-1") != null);
        // Right after launch the device is registered with its token but no event.
        assertFalse(server.getDevice("device-1").has("event_id"));
        String token = server.getDevice("device-1").getString("token");

        chooseEvent("Praha");
        waitForScreen(NavigationFragment.class);
        // Choosing Praha, event 1, sends the registration again with the same token and os_name
        // Android.
        waitFor(() -> "1".equals(server.getDevice("device-1").optString("event_id")));
        assertEquals(token, server.getDevice("device-1").getString("token"));
        assertEquals("Android", server.getDevice("device-1").getString("os_name"));
    }

    @Test
    public void contentIsDownloadedAgainEveryHalfHourWhileInFront() throws Exception {
        openEvent("Praha", null);
        // A new server notification that only a refresh can bring in.
        server.addNotification(new JSONObject("{id: 6, event: 1, type: 'group', title: 'Nové skupiny',"
                + " date: {date: '2016-06-10 08:30:00.000000', timezone_type: 3, timezone: 'Europe/Prague'}}"));
        controller.pause();
        // While paused, 31 minutes of looper time plus 50 short steps with real sleeps give any
        // background download time to land; the count stays 4, so no refresh runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(4, notificationsStored());
        controller.resume();
        // The half-hour counts from resume: after 29 minutes still 4, after the 30th the refresh
        // brings 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertEquals(4, notificationsStored());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitFor(() -> notificationsStored() == 5);
    }

    @Test
    public void picturesAreDownloadedHalvedAndStoredByPath() throws Exception {
        openEvent("Praha", null);
        // Polls until speaker 601's photo no longer holds an http URL, meaning it was replaced by
        // a local path.
        waitFor(() -> {
            Speaker speaker = activity.getDatabaseHelper().getSpeakerDao().queryForEq("aid", 601L).get(0);
            return !speaker.getPhoto().contains("http");
        });
        String picture = activity.getDatabaseHelper().getTextDao().queryForEq("slug", "index.picture").get(0).getText();
        // The index picture text is rewritten to a path inside the images directory.
        assertTrue(picture.startsWith(activity.getImagesDir()));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded, enough to read the width without loading pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture, size);
        // The stored copy is expected to be 32 pixels wide.
        assertEquals(32, size.outWidth);
        assertTrue(new File(activity.getDatabaseHelper().getSpeakerDao().queryForEq("aid", 601L).get(0).getPhoto()).isFile());
    }
}
