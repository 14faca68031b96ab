/*
 * Tests the programme and what opens from it. The pager shows talks on one page and evening events
 * on the other, and the running talk is marked. Each kind of row opens its own screen, and a
 * catering row opens nothing while the meal vote module is off. A talk lists its speakers, each
 * with a detail screen and a question form. A question asks for the name only once, shows a
 * progress dialog on later sends, still reaches the server when the guest leaves, and in a locked
 * zone asks again for the password after a refusal.
 */
package cz.daldazo.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import cz.daldazo.event.dialogs.PasswordDialog;
import cz.daldazo.event.entity.EveningEvent;
import cz.daldazo.event.entity.TalkEvent;

/**
 * Jobs 6 to 8: the programme, a talk with its speakers, and a question to a speaker.
 */
public class ProgramTest extends AppFixture {

    /**
     * The pager's child order need not match the page order, so a page is found by its content:
     * number 1 gives the list whose first item is an EveningEvent, and any other number gives the
     * list whose first item is not.
     */
    private ListView page(int number) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.program_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i);
            if ((list.getAdapter().getItem(0) instanceof EveningEvent) == (number == 1)) {
                return list;
            }
        }
        throw new AssertionError("no page " + number);
    }

    /**
     * Joins the title of each row with "; " after it; for example two rows give "A; B; ".
     */
    private String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            titles.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.program_item_title)).getText()).append("; ");
        }
        return titles.toString();
    }

    /**
     * Returns the drawable resource of the row's point marker.
     */
    private int pointOf(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return shadowOf(((ImageView) view.findViewById(R.id.program_list_item_point)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void programmeListsBothTabsMarksTheRunningItemAndOpensEachKind() throws Exception {
        openEvent("Praha", null);
        // Talk 101 is set to run from an hour ago to an hour ahead, formatted with the fragment's
        // own format, and written back before the programme opens, so it counts as running.
        TalkEvent running = activity.getDatabaseHelper().getTalksDao().queryForEq("aid", 101L).get(0);
        running.setTimeFrom(ProgramFragment.format.format(new Date(System.currentTimeMillis() - 3600000)));
        running.setTimeTo(ProgramFragment.format.format(new Date(System.currentTimeMillis() + 3600000)));
        activity.getDatabaseHelper().getTalksDao().update(running);

        openTile("Program", ProgramFragment.class);
        ListView talks = page(0);
        // The running talk is on row 2, so only that row gets the active point.
        assertEquals("Budoucnost dopravy; Oběd; Zahájení; ", titles(talks));
        assertEquals(R.drawable.ic_point, pointOf(talks, 0));
        assertEquals(R.drawable.ic_point_active, pointOf(talks, 2));
        assertEquals("Prohlídka města; Koncert; ", titles(page(1)));

        // night_fun switches to page 1; the page must survive a pause and resume.
        click(activity.findViewById(R.id.night_fun));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.program_pager)).getCurrentItem());
        controller.pause().resume();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.program_pager)).getCurrentItem());
        clickRow(page(1), 1);
        assertEquals("Koncert na terase", ((TextView) waitForScreen(EveningEventFragment.class).getView().findViewById(R.id.evening_detail_text)).getText().toString());

        activity.onBackPressed();
        waitForScreen(ProgramFragment.class);
        // Row 1 of the talks page is a catering and opens the meal detail; row 0 opens a talk.
        clickRow(page(0), 1);
        assertTrue(current() instanceof FoodEventDetailFragment);
        activity.onBackPressed();
        waitForScreen(ProgramFragment.class);
        clickRow(page(0), 0);
        assertTrue(current() instanceof PresentationFragment);
    }

    @Test
    public void cateringRowOpensNothingWhenTheMealVoteIsOff() throws Exception {
        openEvent("Praha", null);
        JSONObject modules = new JSONObject(PreferenceManager.getDefaultSharedPreferences(activity).getString(IntroFragment.KEY_ALLOWED_MODULES, ""));
        // The stored module switches are edited in place before the programme opens; commit writes
        // them at once, so the fragment reads the change.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(IntroFragment.KEY_ALLOWED_MODULES, modules.put("favoriteMeal", false).toString()).commit();
        openTile("Program", ProgramFragment.class);
        // The click leaves the programme on screen, because no detail opens while the meal vote is
        // off.
        clickRow(page(0), 2);
        assertTrue(current() instanceof ProgramFragment);
    }

    private PresentationFragment openTalk(int row) {
        openTile("Program", ProgramFragment.class);
        clickRow(page(0), row);
        return waitForScreen(PresentationFragment.class);
    }

    @Test
    public void talkShowsItsSpeakersWhoOpenTheirDetailAndTheQuestion() {
        openEvent("Praha", null);
        // The talk's name is on row 0 and its speakers are on rows 1 and 2.
        ListView list = (ListView) openTalk(1).getView().findViewById(R.id.presentation_event_detail_list);
        assertEquals(3, list.getCount());
        assertEquals("Budoucnost dopravy", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.presentation_event_detail_name)).getText().toString());

        // A speaker's detail reuses the evening detail screen, with the speaker's name as the
        // action-bar title.
        clickRow(list, 2);
        assertEquals("Urbanistka", ((TextView) waitForScreen(EveningEventFragment.class).getView().findViewById(R.id.evening_detail_text)).getText().toString());
        assertEquals("Eva Dvořáková", ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString());

        activity.onBackPressed();
        list = (ListView) waitForScreen(PresentationFragment.class).getView().findViewById(R.id.presentation_event_detail_list);
        // The question button in the first speaker's row opens the form, addressed to that
        // speaker.
        click(list.getAdapter().getView(1, null, list).findViewById(R.id.speaker_list_item_question));
        assertEquals("pro Petr Svoboda", ((TextView) waitForScreen(QuestionFragment.class).getView().findViewById(R.id.question_name)).getText().toString());

        activity.onBackPressed();
        waitForScreen(PresentationFragment.class);
        // After the activity is recreated the app starts at the event chooser instead of the
        // screen it showed.
        controller.recreate();
        activity = controller.get();
        assertTrue(current() instanceof IntroFragment);
    }

    private void ask(String question) {
        ((TextView) activity.findViewById(R.id.question_edit)).setText(question);
        click(activity.findViewById(R.id.question_send_button));
    }

    @Test
    public void questionAsksTheNameOnceAndReachesTheServer() throws Exception {
        openEvent("Praha", null);
        ListView list = (ListView) openTalk(1).getView().findViewById(R.id.presentation_event_detail_list);
        click(list.getAdapter().getView(1, null, list).findViewById(R.id.speaker_list_item_question));
        waitForScreen(QuestionFragment.class);

        // An empty question is refused with a toast, and no dialog opens.
        ask("");
        assertEquals("Nemůžete poslat prázdnej dotaz", ShadowToast.getTextOfLatestToast());

        ask("Kdy bude nová trať?");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The Praha event has no password, so the dialog asks only for the name.
        assertEquals(View.GONE, dialog.findViewById(R.id.password_value).getVisibility());
        ((TextView) dialog.findViewById(R.id.name_value)).setText("Adam");
        click(dialog.findViewById(R.id.button_continue));
        waitFor(() -> server.getQuestions().size() == 1);
        JSONObject sent = server.getQuestions().get(0);
        assertEquals("Kdy bude nová trať?", sent.getString("text"));
        assertEquals("Adam", sent.getString("author"));
        // The question goes to the speaker with server id 602.
        assertEquals(602, sent.getLong("speaker"));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Odesláno"));

        // The name is asked only once; the second send shows the progress dialog at once.
        ask("A kdy další?");
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor(() -> server.getQuestions().size() == 2 && !progress.isShowing());

        ((TextView) activity.findViewById(R.id.question_edit)).setText("Ještě jednu?");
        // The third question is sent and the guest leaves at once; it must still reach the server
        // and the progress dialog must close, with the talk screen showing.
        activity.findViewById(R.id.question_send_button).performClick();
        activity.onBackPressed();
        waitFor(() -> server.getQuestions().size() == 3 && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(current() instanceof PresentationFragment);
    }

    @Test
    public void questionInALockedZoneAsksThePasswordAgainAfterARefusal() throws Exception {
        openEvent("Brno", "brno2016");
        ListView list = (ListView) openTalk(0).getView().findViewById(R.id.presentation_event_detail_list);
        click(list.getAdapter().getView(1, null, list).findViewById(R.id.speaker_list_item_question));
        waitForScreen(QuestionFragment.class);

        ask("Otázka");
        Dialog first = ShadowDialog.getLatestDialog();
        ((TextView) first.findViewById(R.id.name_value)).setText("Adam");
        // The name is already filled in, and enterPassword adds the wrong password to the same
        // dialog and continues.
        enterPassword("spatne");
        // A refusal opens a new password dialog, which must differ from the first one.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PasswordDialog && ShadowDialog.getLatestDialog() != first);
        assertEquals("Špatné heslo", ShadowToast.getTextOfLatestToast());
        // The new dialog hides the name field, so only the password is asked again.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.name_value).getVisibility());
        enterPassword("zona");
        waitFor(() -> server.getQuestions().size() == 1);
        assertNotNull(server.getQuestions().get(0));
    }
}
