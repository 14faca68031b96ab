/*
 * Tests the catering screens against the test server. A meal's detail is reached through the
 * Catering tile and then the second catering row. Most tests select a meal, confirm in the vote
 * dialog, and then check both the vote count that the server keeps for each food id and the toast
 * that follows. The tests cover a vote that can be sent only once, even after the screen is built
 * again, and a zone that needs its own password. The last test covers the login dialog, which must
 * store a token before the meal opens.
 */
package cz.daldazo.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.daldazo.event.entity.CateringEvent;
import cz.daldazo.event.layout.LoginDialog;

/**
 * Jobs 9 and 20: catering with the meal vote, and the login gate.
 */
public class CateringTest extends AppFixture {

    /**
     * Row 1 of the catering list is the catering whose meals are voted on here; the method waits
     * until its detail screen is showing.
     */
    private ListView openMeal() {
        ListView caterings = (ListView) openTile("Catering", CateringFragment.class).getView().findViewById(R.id.catering_list_view);
        clickRow(caterings, 1);
        return (ListView) waitForScreen(FoodEventDetailFragment.class).getView().findViewById(R.id.food_event_detail_list);
    }

    /**
     * Builds a new row view for the position, so the result does not depend on which rows the list
     * has drawn.
     */
    private String food(ListView meals, int row) {
        return ((TextView) meals.getAdapter().getView(row, null, meals).findViewById(R.id.food_item_name)).getText().toString();
    }

    private void vote(ListView meals, int row) {
        clickRow(meals, row);
        click(activity.findViewById(R.id.food_event_send_vote_button));
    }

    /**
     * The vote confirmation is the latest dialog; its send_vote button sends the chosen meal.
     */
    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R.id.send_vote));
    }

    @Test
    public void theFavouriteMealIsVotedForOnce() {
        openEvent("Praha", null);
        ListView meals = openMeal();
        // The meals start at row 1 of the adapter.
        assertEquals("Zeleninové rizoto", food(meals, 1));
        assertEquals("Svíčková na smetaně", food(meals, 2));
        // Sending with no meal chosen only shows a toast and sends nothing.
        click(activity.findViewById(R.id.food_event_send_vote_button));
        assertEquals("Vyberte své oblíbené jídlo", ShadowToast.getTextOfLatestToast());

        clickRow(meals, 1);
        // The heart is read from a freshly built row, so it reflects the adapter's selection and
        // not a stale view.
        ImageView heart = (ImageView) meals.getAdapter().getView(1, null, meals).findViewById(R.id.food_item_hearth);
        assertEquals(R.drawable.ic_filled_hearth, shadowOf(heart.getDrawable()).getCreatedFromResId());
        click(activity.findViewById(R.id.food_event_send_vote_button));
        confirm();
        // The server counts the vote under food id 3012.
        waitFor(() -> server.getVotes(3012) == 1);
        waitFor(() -> "Odesláno. Váš hlas byl úspěšně odeslán.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        click(activity.findViewById(R.id.food_event_send_vote_button));
        assertEquals("Hlasovat je možné pouze jednou", ShadowToast.getTextOfLatestToast());

        // Going back to the caterings and then to the menu, and opening the meal again, builds the
        // detail screen anew; the refusal still shows, so the vote is remembered beyond the
        // screen.
        activity.onBackPressed();
        waitForScreen(CateringFragment.class);
        activity.onBackPressed();
        meals = openMeal();
        click(activity.findViewById(R.id.food_event_send_vote_button));
        assertEquals("Hlasovat je možné pouze jednou", ShadowToast.getTextOfLatestToast());
        // The other meal got no vote.
        assertEquals(0, server.getVotes(3011));
    }

    /** The password is refused once; with the right one the guest leaves the meal before the answer. */
    @Test
    public void aLockedZoneTakesTheVoteOnlyWithItsPassword() {
        // brno2016 opens the Brno event; the meal vote asks for a separate password.
        openEvent("Brno", "brno2016");
        ListView meals = openMeal();
        vote(meals, 1);
        // The vote button opens the password dialog; once it is filled, confirm sends the vote
        // with the wrong password.
        enterPassword("spatne");
        confirm();
        waitFor(() -> "Špatné heslo".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A refused password leaves the count at zero.
        assertEquals(0, server.getVotes(4011));

        click(activity.findViewById(R.id.food_event_send_vote_button));
        enterPassword("zona");
        // performClick without running the looper, followed at once by back, leaves the meal
        // screen before the answer arrives; the vote and its toast must still come through.
        ShadowDialog.getLatestDialog().findViewById(R.id.send_vote).performClick();
        activity.onBackPressed();
        waitFor(() -> server.getVotes(4011) == 1);
        waitFor(() -> "Odesláno. Váš hlas byl úspěšně odeslán.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // Back from the catering list to the menu, so openMeal can start again from the tile.
        activity.onBackPressed();
        openMeal();
        click(activity.findViewById(R.id.food_event_send_vote_button));
        assertEquals("Hlasovat je možné pouze jednou", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginGateStoresTheTokenAndContinuesToTheMeal() throws Exception {
        openEvent("Praha", null);
        // The catering with id 301 is read from the database that opening the event filled.
        CateringEvent lunch = activity.getDatabaseHelper().getCateringDao().queryForId(301L);
        // A false answer is followed, once the looper runs, by the login dialog.
        assertFalse(activity.isUserLogged(lunch, 0));
        idle();
        final Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog);
        ((TextView) login.findViewById(R.id.login_name)).setText("Adam");
        ((TextView) login.findViewById(R.id.login_password)).setText("spatne");
        click(login.findViewById(R.id.login_login));
        // A wrong password only shows a toast and leaves the dialog open for another try.
        waitFor(() -> "Zadali jste chybné heslo".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        ((TextView) login.findViewById(R.id.login_password)).setText("host2016");
        click(login.findViewById(R.id.login_login));
        // The right password stores the login token and continues to the meal detail without
        // another click.
        waitForScreen(FoodEventDetailFragment.class);
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(activity).getString(MainActivity.LOGIN_TOKEN, null));
        assertTrue(activity.isUserLogged(lunch, 0));
    }
}
