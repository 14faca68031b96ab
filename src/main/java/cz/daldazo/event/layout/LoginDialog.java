/*
 * Shows a cancelable login form with a name and a password. On the login button it sends only the
 * password in a POST request to the login endpoint through ApiRequest. The name is checked to be
 * non-blank and is then stored locally, together with the returned authorization token, once the
 * request is reported OK. A loading overlay covers the form while the request runs and is hidden
 * when the finish callback arrives. The owner learns the outcome through the OnLoginFinished
 * listener set with setListener, which gets true after an accepted login and false when no network
 * is available.
 */
package cz.daldazo.event.layout;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.daldazo.event.MainActivity;
import cz.daldazo.event.R;
import cz.daldazo.event.api.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginDialog extends Dialog
{
    private FrameLayout loading;
    private MainActivity activity;
    /**
     * May stay null, and every call goes through a null check, so the dialog works without a
     * listener.
     */
    private OnLoginFinished listener;

    public LoginDialog(MainActivity activity)
    {
        super(activity);

        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android throws if a
        // window feature is requested after content has been added.
        setCancelable(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_dialog);

        loading = (FrameLayout) findViewById(R.id.loading_overlay);

        Typeface reg = Typeface.createFromAsset(activity.getAssets(), "fonts/text_regular.ttf");
        Typeface light = Typeface.createFromAsset(activity.getAssets(), "fonts/text_light.ttf");

        final TextView txt = (TextView) findViewById(R.id.login_txt);
        final TextView txt1 = (TextView) findViewById(R.id.login_txt1);
        txt.setTypeface(reg);
        txt1.setTypeface(light);

        final TextView login = (TextView) findViewById(R.id.login_login);
        TextView cancel = (TextView) findViewById(R.id.login_cancel);

        login.setTypeface(reg);
        cancel.setTypeface(reg);

        final EditText name = (EditText) findViewById(R.id.login_name);
        final EditText pass = (EditText) findViewById(R.id.login_password);

        name.setTypeface(light);
        pass.setTypeface(light);

        login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Connectivity is checked first, so no request is built while offline, and only
                // this branch passes false to the listener.
                if (activity.isNetworkAvailable())
                {
                    // Because the name is trimmed, a name made only of spaces counts as empty: "
                    // " becomes length 0 and ends here with a toast.
                    if (name.getText().toString().trim().length() == 0)
                    {
                        Toast.makeText(activity, "Vyplňte Vaše jméno", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        ApiRequest login = new ApiRequest("login", ApiRequest.ApiMethodType.POST);
                        try
                        {
                            // The password is trimmed too, so leading or trailing spaces are never
                            // sent. If building the JSON fails, the request still executes without
                            // the body set here.
                            JSONObject request = new JSONObject().put("password", pass.getText().toString().trim());
                            login.setBody(request);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        login.setFinishListener(new ApiRequest.OnRequestFinishListener()
                        {
                            @Override
                            public void onMainFinish(ApiRequest request, String response)
                            {
                                // The overlay is hidden first, so this happens on success and
                                // failure alike.
                                loading.setVisibility(View.GONE);

                                String token = null;
                                String username = null;
                                if (request.requestIsOK())
                                {
                                    try
                                    {
                                        JSONObject reply = new JSONObject(new JSONTokener(response));
                                        // getString throws when authorizationToken is missing,
                                        // which skips both stores below.
                                        token = reply.getString("authorizationToken");
                                        username = name.getText().toString().trim();
                                        // Stored only for an accepted login, so a failed one
                                        // keeps an earlier session.
                                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(MainActivity.LOGIN_TOKEN, token).commit();
                                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(MainActivity.LOGIN_USERNAME, username).commit();
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    Toast.makeText(activity, "Byl(a) jste úspěšně přihlášen(a)", Toast.LENGTH_SHORT).show();

                                    if (listener != null)
                                    {
                                        listener.onLoginDone(true);
                                    }
                                }
                                else
                                {
                                    Toast.makeText(activity, "Zadali jste chybné heslo", Toast.LENGTH_SHORT).show();
                                    loading.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onBackgroundFinish(ApiRequest request, String response)
                            {
                            }
                        });
                        // The overlay is shown before execute, so the form is covered as soon as
                        // the request starts, and the finish callback hides it again.
                        loading.setVisibility(View.VISIBLE);
                        login.setLogEnabled(true);
                        login.execute();
                    }
                }
                else
                {
                    Toast.makeText(activity, "Zkontrolujte své internetové připojení", Toast.LENGTH_SHORT).show();

                    if (listener != null)
                    {
                        listener.onLoginDone(false);
                    }
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // cancel() rather than dismiss(), so any cancel listener set on the dialog also
                // fires, while the login listener is not called.
                cancel();
            }
        });
    }

    /**
     * Sets a listener for the event.
     *
     * @param listener OnLoginFinished listener
     */
    public void setListener(OnLoginFinished listener)
    {
        // The field is read when the callback runs, so a listener set or replaced after the
        // request starts is still the one that gets called.
        this.listener = listener;
    }

    /**
     * Listener to catch when the login is done.
     */
    public interface OnLoginFinished
    {
        /**
         * Called when the login is done.
         *
         * @param success state of the login.
         */
        void onLoginDone(boolean success);
    }
}
