/*
 * Pins the rules and error paths the job tests rest on: date formatting by TimeStamp and
 * MainActivity.formatDate, entity time spans, Module flag parsing, per-event passwords and the
 * saved name, GCM registration retries, ApiRequest callbacks for success, error codes and an
 * unreachable server, offline refusals, falling back to the default group, screens with missing
 * texts and a tap on a notification that no longer exists. Pure logic is called directly; flows
 * drive MainActivity through the fixture against the local server.
 */
package cz.daldazo.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.j256.ormlite.stmt.DeleteBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cz.daldazo.event.api.ApiRequest;
import cz.daldazo.event.entity.CateringEvent;
import cz.daldazo.event.entity.EveningEvent;
import cz.daldazo.event.entity.TalkEvent;
import cz.daldazo.event.entity.TextEntity;
import cz.daldazo.event.entity.excluded.Module;
import cz.daldazo.event.entity.excluded.TimeStamp;
import cz.daldazo.event.gcm.GcmMessageHandler;
import cz.daldazo.event.helpers.PreferencesHelper;

/**
 * The rules and error paths that the jobs rest on.
 */
public class RulesTest extends AppFixture {

    /**
     * Builds a TimeStamp from JSON shaped like the server's date object, at 09:00 Prague time.
     */
    private static TimeStamp at(String date) throws Exception {
        return new TimeStamp(new JSONObject().put("date", date + " 09:00:00.000000").put("timezone_type", 3).put("timezone", "Europe/Prague"));
    }

    @Test
    public void datesAreFormattedForTheChooserAndStoredWithoutSeconds() throws Exception {
        // One day gives one date; two consecutive days share the month (5. a 6.3.2016); a longer
        // span in one month repeats it (5.3. - 9.3.2016); across months both ends keep their
        // month; the year is written once at the end.
        assertEquals("5.3.2016", TimeStamp.getFormatedTimeStamps(at("2016-03-05"), at("2016-03-05")));
        assertEquals("5. a 6.3.2016", TimeStamp.getFormatedTimeStamps(at("2016-03-05"), at("2016-03-06")));
        assertEquals("5.3. - 9.3.2016", TimeStamp.getFormatedTimeStamps(at("2016-03-05"), at("2016-03-09")));
        assertEquals("30.3. - 2.4.2016", TimeStamp.getFormatedTimeStamps(at("2016-03-30"), at("2016-04-02")));

        // Seconds and the fraction are dropped, keeping date, hours and minutes.
        assertEquals("2016-06-10 14:30", MainActivity.formatDate("2016-06-10 14:30:15.250000"));
        // The input must have a time part; without it formatDate throws
        // ArrayIndexOutOfBoundsException.
        try {
            MainActivity.formatDate("2016-06-10");
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void entitiesGiveTheirTimeSpan() {
        TalkEvent talk = new TalkEvent();
        talk.setTimeFrom("2016-06-10 09:00");
        talk.setTimeTo("2016-06-10 09:30");
        // getTime joins the HH:mm of both ends; with only the end it gives " - 13:00" with a
        // leading space, with only the start just "18:00", and with neither an empty string.
        assertEquals("09:00 - 09:30", talk.getTime());
        CateringEvent lunch = new CateringEvent();
        lunch.setTimeTo("2016-06-10 13:00");
        assertEquals(" - 13:00", lunch.getTime());
        EveningEvent concert = new EveningEvent();
        concert.setTimeFrom("2016-06-10 18:00");
        assertEquals("18:00", concert.getTime());
        assertEquals("", new EveningEvent().getTime());
    }

    @Test
    public void modulesFromPartialJsonKeepOnlyTheFlagsReadBeforeTheGap() throws Exception {
        // The JSON has no contact key and spells accomodation as shown; accommodation, read before
        // contact, is true, while location, present and true, reads false, so reading stops at the
        // first missing key.
        Module partial = new Module(new JSONObject("{schedule: true, catering: true, questions: true, accomodation: true, location: true}"));
        assertTrue(partial.isAccommodation());
        assertFalse(partial.isContact());
        assertFalse(partial.isLocation());
        // A null object leaves every flag false, while the no-argument constructor turns settings
        // on.
        assertFalse(new Module((JSONObject) null).isSchedule());
        assertTrue(new Module().isSettings());
    }

    @Test
    public void passwordsZonesAndNamesAreKeptPerEventAndType() {
        // An event without a saved password gives an empty string, not null.
        assertEquals("", PreferencesHelper.getPassword(context(), 2, PreferencesHelper.PasswordType.eventPassword));
        PreferencesHelper.savePassword(context(), 2, "brno2016", PreferencesHelper.PasswordType.eventPassword);
        PreferencesHelper.savePassword(context(), 2, "zona", PreferencesHelper.PasswordType.privateZonePassword);
        assertEquals("brno2016", PreferencesHelper.getPassword(context(), 2, PreferencesHelper.PasswordType.eventPassword));
        assertEquals("zona", PreferencesHelper.getPassword(context(), 2, PreferencesHelper.PasswordType.privateZonePassword));
        // Passwords are kept per event id and type, so event 1 sees nothing of event 2's.
        assertEquals("", PreferencesHelper.getPassword(context(), 1, PreferencesHelper.PasswordType.eventPassword));
        // Saving an event password is enough for the event to count as unlocked.
        assertTrue(PreferencesHelper.isEventUnlocked(context(), 2));

        assertFalse(PreferencesHelper.isPrivateZoneLocked(context(), 2));
        PreferencesHelper.savePrivateZoneLocked(context(), 2, true);
        assertTrue(PreferencesHelper.isPrivateZoneLocked(context(), 2));

        PreferencesHelper.presavedPassword = "typed";
        // While the static presavedPassword is set, getPasswordHack returns it for any event.
        assertEquals("typed", PreferencesHelper.getPasswordHack(context(), 3));
        PreferencesHelper.savePreSavedPassword(context(), 3, PreferencesHelper.PasswordType.privateZonePassword);
        PreferencesHelper.presavedPassword = null;
        // savePreSavedPassword stored the typed value for event 3, so it is still returned after
        // the static field is cleared.
        assertEquals("typed", PreferencesHelper.getPasswordHack(context(), 3));

        assertFalse(PreferencesHelper.isNameSaved(context()));
        PreferencesHelper.saveName(context(), "Adam");
        assertEquals("Adam", PreferencesHelper.getName(context()));
    }

    @Test
    public void aStoredEventPasswordIsSentWithoutAsking() {
        // Opens Brno with its password, then the left button returns to the chooser.
        openEvent("Brno", "brno2016");
        click(activity.findViewById(R.id.action_bar_left_button));
        waitFor(() -> activity.findViewById(R.id.parent_field) != null);
        int dialogs = ShadowDialog.getShownDialogs().size();
        chooseEvent("Brno");
        waitForScreen(NavigationFragment.class);
        // Choosing Brno again shows no new dialog: the stored password is sent without asking.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aRefusedTokenIsSentAgainAndAnUnchangedEventIsNot() throws Exception {
        // With no ANDROID_ID the registration is refused, and the sent flag under the
        // GCM_REG_IDboolean key is written as false.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        launch();
        String sent = "cz.daldazo.event.GCM_REG_IDboolean";
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains(sent));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(sent, true));

        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // With an id set, the next update retries and the flag turns true.
        activity.updateGcmWhenEventSelected();
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(sent, false));
        assertTrue(server.getDevice("device-1") != null);

        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        activity.updateGcmWhenEventSelected();
        // A full request round trip gives a registration sent by the update time to arrive; none
        // does, because the event did not change.
        request("event", ApiRequest.ApiMethodType.GET);
        assertNull(server.getDevice("device-2"));
        chooseEvent("Brno");
        enterPassword("brno2016");
        waitForScreen(NavigationFragment.class);
        waitFor(() -> server.getDevice("device-2") != null);
        // Choosing another event sends the registration again, now under the new id, with Brno's
        // event id 2.
        assertEquals("2", server.getDevice("device-2").getString("event_id"));
    }

    /**
     * Records each main-thread callback as one string, so order and arguments are checked in a
     * single assert; the background callback is left empty.
     */
    private static final class Answer implements ApiRequest.OnRequestFinishListener, ApiRequest.onErrorListener {
        final List<String> calls = new ArrayList<>();

        public void onBackgroundFinish(ApiRequest request, String data) {
        }

        public void onMainFinish(ApiRequest request, String data) {
            calls.add("finish " + request.requestIsOK() + " " + request.getResponseCode() + " " + data.contains("error"));
        }

        public void onError(ApiRequest request, String data) {
            calls.add("error " + request.getResponseCode() + " " + data.contains("error"));
        }
    }

    /**
     * Waits for the first callback, then idles so a second one posted after it is recorded too.
     */
    private List<String> request(String path, ApiRequest.ApiMethodType method) {
        final Answer answer = new Answer();
        ApiRequest request = new ApiRequest(path, method);
        request.setFinishListener(answer);
        request.setOnErrorListener(answer);
        request.execute();
        waitFor(() -> !answer.calls.isEmpty());
        idle();
        return answer.calls;
    }

    @Test
    public void errorAnswersReachBothListenersAndADeadServerToo() throws Exception {
        assertEquals("[finish true 200 false]", request("event", ApiRequest.ApiMethodType.GET).toString());
        // Error statuses reach the finish listener with requestIsOK false and then the error
        // listener, both with a body containing "error".
        assertEquals("[finish false 404 true, error 404 true]", request("event/9", ApiRequest.ApiMethodType.GET).toString());
        assertEquals("[finish false 401 true, error 401 true]", request("login", ApiRequest.ApiMethodType.POST).toString());
        server.stop();
        // With the server stopped the code is -1 and the body holds no "error".
        assertEquals("[finish false -1 false, error -1 false]", request("event", ApiRequest.ApiMethodType.GET).toString());
    }

    @Test
    public void offlineTheMenuRefusesAndTellsWhy() {
        openEvent("Praha", null);
        setOnline(false);
        // Offline, the refresh button refuses with a toast while the menu still opens.
        click(activity.findViewById(R.id.action_bar_right_button));
        assertEquals("Chyba. Zkontrolujte své internetové připojení.", ShadowToast.getTextOfLatestToast());
        click(activity.findViewById(R.id.action_bar_left_button));
        assertTrue(current() instanceof NavigationFragment);
        openTile("Nastavení", SettingsFragment.class);
        click(activity.findViewById(R.id.clickable_layout));
        assertEquals("Operace vyžaduje internetové připojení.", ShadowToast.getTextOfLatestToast());
        // The settings action also refuses offline and the screen stays.
        assertTrue(current() instanceof SettingsFragment);
    }

    @Test
    public void aStoredGroupThatIsGoneGivesWayToTheDefaultGroup() {
        openEvent("Praha", null);
        // Group 9 does not exist on the server, so the refresh replaces it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(IntroFragment.KEY_CHOSEN_GROUP_ID, 9)
                .putString(SettingsFragment.KEY_GROUP_NAME, "Zrušená").commit();
        click(activity.findViewById(R.id.action_bar_right_button));
        waitFor(() -> "Obsah byl aktualizován.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(IntroFragment.KEY_CHOSEN_GROUP_ID, -1));
        // After the update toast the group falls back to id 1, named Hosté.
        assertEquals("Hosté", PreferenceManager.getDefaultSharedPreferences(activity).getString(SettingsFragment.KEY_GROUP_NAME, ""));
    }

    @Test
    public void screensOpenWithoutTheirTextsAndATalkWithoutItsStart() throws Exception {
        openEvent("Praha", null);
        DeleteBuilder<TextEntity, Long> texts = activity.getDatabaseHelper().getTextDao().deleteBuilder();
        // Removes five texts that the screens below read.
        texts.where().in("slug", "index.picture", "catering.text", "schedule.secondButton.text", "accomodation.text",
                "transportation.byCar.map.gpsCoordinates.lat");
        texts.delete();
        TalkEvent talk = activity.getDatabaseHelper().getTalksDao().queryForEq("aid", 101L).get(0);
        // Clears talk 101's start time to check the program copes without it.
        talk.setTimeFrom(null);
        activity.getDatabaseHelper().getTalksDao().update(talk);

        openTile("Catering", CateringFragment.class);
        activity.onBackPressed();
        openTile("Program", ProgramFragment.class);
        // With its text gone, the second button keeps the label "Doprovodný program".
        assertEquals("Doprovodný program", ((TextView) activity.findViewById(R.id.night_fun_text)).getText().toString());
        activity.onBackPressed();
        openTile("Ubytování", AccommodationFragment.class);
        activity.onBackPressed();
        openTile("Doprava", TransportationFragment.class);
        // Lets the transport map set up without its coordinates before leaving.
        idle();
        activity.onBackPressed();
        assertTrue(current() instanceof NavigationFragment);
    }

    @Test
    public void aNotificationThatIsGoneOpensTheMenuAndWithoutDataTheChooser() {
        // Notification id 99 does not exist in the database.
        Intent tap = new Intent(context(), MainActivity.class).putExtra(GcmMessageHandler.NOTIFICATION_ACTIVITY, 99L);
        activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // With no event chosen yet, the tap ends at the event chooser.
        assertTrue(current() instanceof IntroFragment);

        openEvent("Praha", null);
        controller.newIntent(tap);
        // With an event open, the same tap falls back to the menu.
        assertTrue(current() instanceof NavigationFragment);
    }
}
