/*
 * Base class for the app's Robolectric tests. Before each test it starts EventServer from the
 * stubs/server folder, points every ApiRequest at it, clears the state the app keeps between runs
 * and gives the device a fixed id. After each test it stops the server. The helpers drive the app
 * through its views. Clicks run the main looper once, so their effects are on screen at once.
 * waitFor repeats a check while the background requests finish, and it fails after twenty seconds.
 */
package cz.daldazo.event;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import cz.daldazo.event.api.ApiRequest;
import cz.daldazo.event.helpers.PreferencesHelper;
import eventserver.EventServer;

/**
 * Runs the app as a user does: the server stand-in on a free port, a device id, MainActivity
 * launched as the launcher does, and taps on its views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {

    protected EventServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed in, and the real base URL is read back on the next line;
        // ApiRequest.baseUrl is static, so every request in the test goes to this server.
        server = EventServer.start(new File("stubs/server"), 0);
        ApiRequest.baseUrl = server.getBaseUrl();
        // The app keeps one database helper for the process; each test starts with its own.
        OpenHelperManager.setHelper(null);
        // This field is static, so without this reset a password saved in one test would carry
        // into the next.
        PreferencesHelper.presavedPassword = null;
        // The fixed ANDROID_ID is set before any activity starts, so the app reads the same value
        // in every test.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches MainActivity and waits for the event chooser's list. */
    protected MainActivity launch() {
        // setup() takes the activity through create, start and resume, as if it had been started
        // from the launcher intent.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        // The chooser's list fills only after the events request answers, so a first child row
        // shows that the download is done.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View list = activity.findViewById(R.id.events_list2);
                return list != null && ((ViewGroup) list).getChildCount() > 0;
            }
        });
        return activity;
    }

    /** Launches the app, opens an event of the chooser and waits for the main menu. */
    protected MainActivity openEvent(String location, String password) {
        launch();
        chooseEvent(location);
        // A null password is for events that open straight into the menu, with no password dialog.
        if (password != null) {
            enterPassword(password);
        }
        waitForScreen(NavigationFragment.class);
        return activity;
    }

    protected void chooseEvent(String location) {
        click(activity.findViewById(R.id.parent_field));
        // withText finds the label; the click goes to its parent, the row view that holds the
        // label.
        click((View) withText(activity.findViewById(R.id.events_list2), location).getParent());
    }

    /** Fills the latest password dialog and continues. */
    protected void enterPassword(String password) {
        // The dialog must already be showing, so call this only after the click that opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("password dialog", dialog);
        ((TextView) dialog.findViewById(R.id.password_value)).setText(password);
        click(dialog.findViewById(R.id.button_continue));
    }

    protected Fragment current() {
        // Running the looper first commits any fragment transaction still pending, so the lookup
        // sees the screen that the last click asked for.
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitForScreen(final Class<T> screen) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isInstance(current());
            }
        });
        // The cast holds because waitFor returned only after screen.isInstance(current()) was
        // true.
        return (T) current();
    }

    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active network info of null makes the app see no connection.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    protected void click(View view) {
        assertNotNull(view);
        view.performClick();
        idle();
    }

    protected void clickRow(ListView list, int position) {
        // The adapter builds a fresh row, since convertView is null, and the list's item listener
        // gets it with this position and an id of 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    /** Opens a main menu tile, by its label. */
    protected <T extends Fragment> T openTile(String label, Class<T> screen) {
        idle();
        click((View) withText(activity.findViewById(R.id.content_frame), label).getParent());
        return waitForScreen(screen);
    }

    /** The intent that the latest chooser offers. */
    protected Intent chosenIntent() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call gets
        // the next one; the chooser carries the real intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("chooser", chooser);
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given one exactly; returns
     * null when none matches. contentEquals also compares styled text.
     */
    protected static TextView withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void idle() {
        // Runs only the messages that are due now; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper while the requests go on in the background; the clock moves on a
     * little each round, for the delayed messages of the picture loader.
     */
    protected static void waitFor(Callable<Boolean> condition) {
        // Twenty seconds of wall-clock time, because the server answers on real threads.
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out waiting");
                }
                // Each round moves the looper clock 50 ms and runs what falls due, so a message
                // posted 200 ms ahead runs in the fourth round; the sleep gives the worker threads
                // real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // fail throws an AssertionError, which is not an Exception, so it passes this catch
            // unchanged; only errors from the check or the sleep get wrapped.
            throw new AssertionError(e);
        }
    }
}
