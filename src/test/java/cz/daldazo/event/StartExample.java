package cz.daldazo.event;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cz.daldazo.event.api.ApiRequest;
import eventserver.EventServer;

/**
 * Start example, not a test (it asserts nothing and stays out of the default run). It does the
 * host's part: starts the server stand-in, points the base URL at it and gives the device an
 * ANDROID_ID; then launches MainActivity as the launcher does, runs the main looper until the
 * event chooser shows the list from the server, and prints the texts of the visible views.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        EventServer server = EventServer.start(new File("stubs/server"), 0);
        ApiRequest.baseUrl = server.getBaseUrl();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "start-example");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        long deadline = System.currentTimeMillis() + 20000;
        LinearLayout list;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            list = (LinearLayout) activity.findViewById(R.id.events_list2);
        } while ((list == null || list.getChildCount() == 0) && System.currentTimeMillis() < deadline);

        print(activity.getWindow().getDecorView(), "");
        server.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
