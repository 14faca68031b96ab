/*
 * Tests the main menu and the moves between screens. They cover the tiles and icons that an
 * event's modules decide, the refresh button with its progress dialog and toast, and the home
 * button. They also cover the settings screen and its group chooser, which stores the chosen group
 * and downloads that group's talks. The last test walks the app's own back stack until the
 * activity finishes.
 */
package cz.daldazo.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.daldazo.event.entity.TalkEvent;

/**
 * Jobs 4, 13, 14 and 21: the main menu, settings, the group chooser and going back.
 */
public class MenuTest extends AppFixture {

    /**
     * Returns the drawable resource that the button's image was created from, so it can be
     * compared with an R.drawable id.
     */
    private int iconOf(int buttonId) {
        return shadowOf(((ImageView) activity.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void menuShowsTheEventsModulesRefreshesAndGoesHome() {
        openEvent("Brno", "brno2016");
        View menu = activity.findViewById(R.id.content_frame);
        // Which tiles show comes from the Brno event's modules on the test server: accommodation
        // is hidden and catering is shown.
        assertEquals(View.GONE, menu.findViewById(R.id.accommodation).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.catering).getVisibility());
        assertEquals(R.drawable.ic_buble_new, iconOf(R.id.action_bar_right_right_button));

        click(activity.findViewById(R.id.action_bar_right_button));
        // The progress dialog shows at once; it must be closed by the time the toast reports the
        // update.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> "Obsah byl aktualizován.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // The left action-bar button leaves the menu for the event chooser.
        click(activity.findViewById(R.id.action_bar_left_button));
        assertTrue(current() instanceof IntroFragment);
    }

    @Test
    public void settingsShowTheGroupAndOpenTheChooser() {
        openEvent("Praha", null);
        View settings = openTile("Nastavení", SettingsFragment.class).getView();
        // In the Praha event this device starts in the guest group.
        assertEquals("Hosté", ((android.widget.TextView) settings.findViewById(R.id.group_name)).getText().toString());
        click(settings.findViewById(R.id.clickable_layout));
        assertTrue(current() instanceof GroupChooserFragment);
    }

    @Test
    public void choosingAnotherGroupStoresItAndDownloadsItsSchedule() throws Exception {
        openEvent("Praha", null);
        openTile("Nastavení", SettingsFragment.class);
        click(activity.findViewById(R.id.clickable_layout));
        final ListView groups = (ListView) waitForScreen(GroupChooserFragment.class).getView().findViewById(R.id.groups);
        // The list stays hidden until the groups have downloaded.
        waitFor(() -> groups.getVisibility() == View.VISIBLE);
        // The tick marks the current group on row 0, and row 1 has none.
        assertEquals(View.VISIBLE, groups.getAdapter().getView(0, null, groups).findViewById(R.id.group_tick).getVisibility());
        assertEquals(View.GONE, groups.getAdapter().getView(1, null, groups).findViewById(R.id.group_tick).getVisibility());

        clickRow(groups, 1);
        waitFor(() -> "Skupina úspěšně změněna".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Choosing row 1 stores group id 2.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt(IntroFragment.KEY_CHOSEN_GROUP_ID, -1));
        assertEquals(View.VISIBLE, groups.getAdapter().getView(1, null, groups).findViewById(R.id.group_tick).getVisibility());
        StringBuilder talks = new StringBuilder();
        for (TalkEvent talk : activity.getDatabaseHelper().getTalksDao().queryForAll()) {
            talks.append(talk.getAid()).append(' ');
        }
        // The talks table now holds only talks 101 and 103, in the order the query returns them.
        assertEquals("101 103 ", talks.toString());
    }

    @Test
    public void backWalksTheAppsOwnStack() {
        openEvent("Praha", null);
        openTile("Program", ProgramFragment.class);
        ListView talks = (ListView) activity.findViewById(R.id.program_list_view);
        // A talk row opens its screen without waiting for a request.
        clickRow(talks, 0);
        assertTrue(current() instanceof PresentationFragment);

        // The left action-bar button goes back one screen, as the system back does.
        click(activity.findViewById(R.id.action_bar_left_button));
        assertTrue(current() instanceof ProgramFragment);
        activity.onBackPressed();
        assertTrue(current() instanceof NavigationFragment);
        activity.onBackPressed();
        // Back from the menu finishes the activity instead of returning to the chooser.
        assertTrue(activity.isFinishing());
    }
}
