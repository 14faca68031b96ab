/*
 * Lets a user write a question for one speaker and post it to the server. The send button runs
 * sendQuestion, which checks the text and the network. Then handlePrivateZonePassword reads the
 * stored preferences for the chosen event and either posts at once through continueWithSuccess or
 * first shows a PasswordDialog, whose password callback leads back into continueWithSuccess. A
 * failed post reopens the dialog, so the user can try again with another password. setSpeaker must
 * run before the view is created.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.daldazo.event.api.ApiRequest;
import cz.daldazo.event.dialogs.PasswordDialog;
import cz.daldazo.event.entity.Speaker;
import cz.daldazo.event.helpers.PreferencesHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class QuestionFragment extends Fragment{

    /**
     * Set only through setSpeaker. onCreateView and continueWithSuccess both dereference it, so it
     * must be set before the fragment is shown.
     */
    private Speaker speaker;
    private EditText editQuestion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_question, container, false);

        Typeface reg = Typeface.createFromAsset(getActivity().getAssets(),"fonts/text_regular.ttf");
        Typeface light = Typeface.createFromAsset(getActivity().getAssets(),"fonts/text_light.ttf");
        Typeface bold = Typeface.createFromAsset(getActivity().getAssets(),"fonts/head_bold.ttf");

        TextView name = (TextView) view.findViewById(R.id.question_name);
        name.setText("pro " + speaker.getFullName());
        name.setTypeface(reg);

        // MainActivity loads the speaker's photo into the circle image, with the default drawable
        // as the fallback.
        CircleImageView image = (CircleImageView) view.findViewById(R.id.profile_image);
        ((MainActivity)getActivity()).loadCircleImage(image,speaker.getPhoto(),R.drawable.ic_defaullt_foto);

        TextView question = (TextView) view.findViewById(R.id.question_question);
        question.setTypeface(bold);

        // Kept as a field because the send click reads its text and a successful post clears it.
        editQuestion = (EditText) view.findViewById(R.id.question_edit);
        editQuestion.setTypeface(light);

        TextView txt = (TextView) view.findViewById(R.id.txt);
        txt.setTypeface(bold);

        LinearLayout sendButton = (LinearLayout) view.findViewById(R.id.question_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendQuestion(editQuestion.getText().toString());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).setTitleOrLogo(0,"Položit dotaz", false);
        ((MainActivity)getActivity()).setLeftButton(R.drawable.ic_cross, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before going back, so closing the screen with the cross
                // leaves no keyboard up.
                hideKeyboard();
                getActivity().onBackPressed();
            }
        });
    }

    private void hideKeyboard() {
        // getCurrentFocus returns null when no view has focus; the check keeps getWindowToken from
        // being called on null.
        if ( getActivity().getCurrentFocus() != null ) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void setSpeaker(Speaker speaker) {
        this.speaker = speaker;
    }

    private void sendQuestion(String question){

        // Empty text or no network never reaches the password logic. The else branch tests the
        // network again only to choose the toast: empty text with a network gives the
        // empty-question message, while no network gives the connection message whatever was
        // typed. Text made only of spaces has a length above zero and passes.
        if(question!=null && question.length()>0 && ((MainActivity)getActivity()).isNetworkAvailable()){
            handlePrivateZonePassword(question);
        } else {
            if(((MainActivity)getActivity()).isNetworkAvailable())
                Toast.makeText(getActivity(),"Nemůžete poslat prázdnej dotaz",Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getActivity(),"Zkontrolujte své internetové připojení",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decides whether a question may go out without prompting. A locked private zone needs both a
     * stored private-zone password and a saved display name, and an unlocked zone needs only the
     * name. If either is missing, the password dialog opens. With no chosen event (eid of -1 or
     * less), it only logs and nothing is sent.
     */
    protected void handlePrivateZonePassword(String question) {

        Timber.d("handlePrivateZonePassword");
        // -1 is the "no event chosen" default.
        long eid = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(IntroFragment.KEY_CHOSEN_EVENT_ID, -1);

        if (eid > -1) {
            boolean isPrivateZoneLocked = PreferencesHelper.isPrivateZoneLocked(getActivity(),  eid);
            boolean isNameSet = PreferencesHelper.isNameSaved(getActivity());

            Timber.d("isPrivateZoneLocked %b, isNameSet %b", isPrivateZoneLocked,isNameSet);

            if (isPrivateZoneLocked) {
                String storedPassword = PreferencesHelper.getPassword(getActivity(), eid, PreferencesHelper.PasswordType.privateZonePassword);
                Timber.d("storedPassword present %b", !TextUtils.isEmpty(storedPassword));

                if (!TextUtils.isEmpty(storedPassword) && isNameSet) {
                    Timber.i("Right password was stored and we already have Display name, continue");
                    continueWithSuccess(question);
                } else {
                    showPasswordDialog(eid,question);
                }
            } else {
                if (isNameSet) {
                    continueWithSuccess(question);
                } else {
                    showPasswordDialog(eid,question);
                }
            }
        } else {
            Timber.e("Missing eid");
        }
    }

    /**
     * Posts the question to the question endpoint behind a non-cancelable progress dialog. The
     * headers carry the login token and, when getPasswordHack returns text for the event, a second
     * header named by R.string.password_keyword. The JSON body holds the text, the saved author
     * name and the speaker's aid. execute runs only after both listeners are attached.
     */
    private void continueWithSuccess(final String question) {

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Odesílam dotaz...");
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.show();

        ApiRequest request = new ApiRequest("question", ApiRequest.ApiMethodType.POST);
        request.setLogEnabled(true);

        String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(MainActivity.LOGIN_TOKEN, null);
        String author = PreferencesHelper.getName(getActivity());
        Timber.d("author %s", author);
        Timber.d("question %s", question);

        List<Pair<String, String>> headers =new ArrayList<Pair<String, String>>();
        headers.add(new Pair<String, String>(MainActivity.LOGIN_TOKEN, token));

        // Final so the listeners below can capture it; the same -1 default applies.
        final long eid = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(IntroFragment.KEY_CHOSEN_EVENT_ID, -1);
        if (!TextUtils.isEmpty(PreferencesHelper.getPasswordHack(getActivity(),eid))) {
            Timber.d("Password hack success");
            headers.add(new Pair<String, String>(getString(R.string.password_keyword), PreferencesHelper.getPasswordHack(getActivity(),eid)));
        }
        request.setHeaders(headers);

        try {
            request.setBody(new JSONObject().put("text", question).put("author",author).put("speaker",speaker.getAid()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.setFinishListener(new ApiRequest.OnRequestFinishListener() {
            @Override
            public void onMainFinish(ApiRequest request, String response) {
                // The progress dialog is hidden before the activity check, so it does not stay up
                // when the fragment has been left.
                dialog.hide();
                // Nothing more to show when the screen was left before the answer came.
                if (getActivity() == null) return;
                hideKeyboard();
                if (request.requestIsOK()) {
                    // Only after the server accepts the post does this method persist the
                    // pre-saved password as the event's private-zone password.
                    PreferencesHelper.savePreSavedPassword(getActivity(), eid, PreferencesHelper.PasswordType.privateZonePassword);
                    Toast.makeText(getActivity(),"Odesláno: Váš dotaz byl úspěšně odeslán.",Toast.LENGTH_SHORT).show();
                    // delete content of field
                    editQuestion.setText("");
                }
            }

            @Override
            public void onBackgroundFinish(ApiRequest request, String response) {

            }

        });

        request.setOnErrorListener(new ApiRequest.onErrorListener() {
            @Override
            public void onError(ApiRequest request, String response) {
                Timber.e("Question 404/401 error");
                if (getActivity() == null) return;
                // Any error is shown as a wrong password, and the dialog reopens with the same
                // question, so each failure offers another try.
                Toast.makeText(getActivity(), R.string.wrong_password, Toast.LENGTH_LONG).show();
                showPasswordDialog(eid, question);
            }
        });

        request.execute();
    }

    /**
     * onPasswordSet puts the password only into the static PreferencesHelper.presavedPassword
     * field and posts at once. In this class it reaches stored preferences only through
     * savePreSavedPassword, after a successful post. onNameSet saves the display name, and
     * onPasswordWrong only shows a toast.
     */
    private void showPasswordDialog(final long eid, final String question) {
        final PasswordDialog passwordDialog = new PasswordDialog(getActivity()).
                setType(PasswordDialog.PasswordDialogType.question).setCaption(getString(R.string.password_caption_question)).setListener(new PasswordDialog.PasswordListener() {
            @Override
            public void onPasswordSet(String password) {
                Timber.d("temporarily saving password for eid %d", eid);
                PreferencesHelper.presavedPassword = password;
                continueWithSuccess(question);
            }

            @Override
            public void onPasswordWrong() {
                Toast.makeText(getActivity(), R.string.wrong_password, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNameSet(String name) {
                PreferencesHelper.saveName(getActivity(), name);
            }
        });
        passwordDialog.show();
    }
}
