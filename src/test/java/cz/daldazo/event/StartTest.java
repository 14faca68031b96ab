/*
 * Covers the start, the event chooser and choosing an event: launch shows the chooser; once an
 * event is chosen, a relaunch while offline opens that event's stored menu; the chooser groups
 * events under a parent row that expands to locations; a password event asks again after a wrong
 * password and then downloads everything, checked by table counts.
 */
package cz.daldazo.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1 to 3: the start, the event chooser and choosing an event.
 */
public class StartTest extends AppFixture {

    @Test
    public void startsAtTheChooserAndOfflineAtTheStoredEventsMenu() {
        launch();
        assertTrue(current() instanceof IntroFragment);
        chooseEvent("Praha");
        waitForScreen(NavigationFragment.class);

        setOnline(false);
        // A new activity while offline opens the menu from stored data instead of the chooser.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(current() instanceof NavigationFragment);
        assertEquals(View.VISIBLE, withText(activity.findViewById(R.id.content_frame), "Program").getVisibility());
    }

    @Test
    public void chooserGroupsActiveEventsByNameAndExpandsToLocations() {
        launch();
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.events_list2);
        // Both locations fall under one parent row titled with the conference name, collapsed at
        // first.
        assertEquals(1, list.getChildCount());
        View group = list.getChildAt(0);
        assertEquals("Konference Mobilita", ((TextView) group.findViewById(R.id.parent_event_selector_title)).getText().toString());
        ViewGroup children = (ViewGroup) group.findViewById(R.id.expand_field);
        assertEquals(View.GONE, children.getVisibility());

        click(group.findViewById(R.id.parent_field));
        assertEquals(View.VISIBLE, children.getVisibility());
        // Clicking expands two children; the first shows its two-day date in the chooser format.
        assertEquals(2, children.getChildCount());
        assertEquals("10. a 11.6.2016", ((TextView) children.getChildAt(0).findViewById(R.id.child_selector_date)).getText().toString());
        assertNotNull(withText(children, "Brno"));
        // Ostrava is not listed anywhere, as only active events are shown.
        assertNull(withText(list, "Ostrava"));

        setOnline(false);
        // Reloading offline shows the no-internet view.
        click(activity.findViewById(R.id.reload));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_internet).getVisibility());
    }

    @Test
    public void passwordEventAsksAgainAfterAWrongPasswordThenDownloadsEverything() throws Exception {
        launch();
        chooseEvent("Brno");
        enterPassword("spatne");
        // A wrong password shows a toast and the event asks again.
        waitFor(() -> "Špatné heslo".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        enterPassword("brno2016");
        waitForScreen(NavigationFragment.class);

        // Row counts after the download for Brno.
        assertEquals(22, activity.getDatabaseHelper().getTextDao().countOf());
        assertEquals(1, activity.getDatabaseHelper().getTalksDao().countOf());
        assertEquals(1, activity.getDatabaseHelper().getSpeakerDao().countOf());
        assertEquals(2, activity.getDatabaseHelper().getFoodDao().countOf());
        assertEquals(1, activity.getDatabaseHelper().getNotificationDao().countOf());
    }
}
