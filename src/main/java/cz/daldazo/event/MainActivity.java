/*
 * Hosts the app's screens. It swaps full-screen fragments into one content frame, keeps its own
 * back stack of them, drives a custom action bar, and opens the screen a push notification points
 * to. It also pulls an event's data from the server into the ORMLite database through chained
 * ApiRequest calls: loadAllData checks the chosen group first, then continueDownload fires the
 * module, text, schedule and notification requests, and their callbacks write the tables and call
 * onDownloadFinished once every tracked request reports OK. A 30-minute timer, started in onResume
 * and cancelled in onPause, repeats that download, and GCM registration stores a token and posts
 * it with device details.
 */
package cz.daldazo.event;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import cz.daldazo.event.api.ApiRequest;
import cz.daldazo.event.database.DatabaseHelper;
import cz.daldazo.event.entity.CateringEvent;
import cz.daldazo.event.entity.EveningEvent;
import cz.daldazo.event.entity.Event;
import cz.daldazo.event.entity.Food;
import cz.daldazo.event.entity.NotificationEntity;
import cz.daldazo.event.entity.Speaker;
import cz.daldazo.event.entity.TalkEvent;
import cz.daldazo.event.entity.TextEntity;
import cz.daldazo.event.entity.excluded.EventSelector;
import cz.daldazo.event.gcm.GcmMessageHandler;
import cz.daldazo.event.helpers.PreferencesHelper;
import cz.daldazo.event.layout.LoginDialog;
import cz.daldazo.event.layout.PictureLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import timber.log.Timber;

/**
 * Screens are android.app fragments handled through getFragmentManager. After onCreate, screen
 * changes go through replaceFragment or onBackPressed, which keep currentFragment and backStack in
 * step with what the content frame shows.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Preferences key of the flag telling that new notifications have arrived
     */
    public static final String NEW_NOTIFICATIONS = "cz.daldazo.event.NEW_NOTIFICATION";

    /**
     * The three action bar buttons, the logo and the title are looked up once in onCreate. The
     * button setters check them for null, while setTitleOrLogo uses them directly and so needs
     * onCreate to have run.
     */
    private ImageView leftActionBarButton;
    private ImageView rightRightActionBarButton;
    private ImageView rightActionBarButton;
    private ImageView logoActionBarImage;
    private TextView titleActionBar;
    private RelativeLayout customActionBar;
    /**
     * Set by the notifications download when the server returns more notifications than were
     * stored. isNewNotifications reports it alongside the preference flag, and only
     * setNewNotifications clears it.
     */
    private boolean newNotifications = false;
    /**
     * The fragment shown in content_frame. The notification receiver and onDownloadFinished choose
     * what to refresh by its runtime type.
     */
    private Fragment currentFragment;
    /**
     * The activity's own back stack, used instead of the FragmentManager one. onBackPressed pops
     * its last entry and falls back to the default handling when it is empty.
     */
    private List<Fragment> backStack = new ArrayList<>();
    private BroadcastReceiver appInFrontNotificationReceiver = null;
    /**
     * Periodic refresh timer, created in onCreate, started in onResume and cancelled in onPause.
     */
    private CountDownTimer timer;
    /**
     * Fetched lazily by getDatabaseHelper and released in onDestroy; null means no helper is held.
     */
    private DatabaseHelper databaseHelper;
    private boolean onResumeHandleIntent = false;
    /**
     * The four data requests are reassigned on each continueDownload. finishedDownloading
     * dereferences all four, so it can only run after continueDownload has set them. groupRequest
     * is only the preliminary group check.
     */
    private ApiRequest modulesRequest, textsRequest, scheduleRequest, notificationsRequest, groupRequest;
    /**
     * Per-item talk and catering requests spawned from the schedule response. It is replaced with
     * a fresh list each time a schedule arrives, so only the latest schedule's detail requests
     * count toward completion.
     */
    private List<ApiRequest> requests = new ArrayList<ApiRequest>();

    /**
     * Preference keys for the stored GCM registration token and for the event id the token was
     * last posted with. GCM_REG_ID plus the suffix "boolean" forms a third key holding whether the
     * last post succeeded.
     */
    private static final String GCM_REG_ID = "cz.daldazo.event.GCM_REG_ID";
    private static final String GCM_LAST_EVENT = "cz.daldazo.event.GCM_LAST_EVENT";
    /**
     * Used both as a request header name and as the field name in the device registration body.
     * LOGIN_TOKEN is read as a preference key by isUserLogged.
     */
    public static final String NOTIFICATION_DEVICE_ID = "device_id";
    public static final String LOGIN_TOKEN = "X-Authorization-Token";
    public static final String LOGIN_USERNAME = "USERNAME";

    /**
     * Sender ID for Google Cloud Messaging
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Builds the action bar references, the notification receiver and the refresh timer before
     * choosing the first screen, because the receiver and timer are used by onResume, which runs
     * after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens are set up below on every start, and their items come through setters, so
        // the ones that the system saved are not restored: they would open without their items.
        super.onCreate(null);
        onResumeHandleIntent = false;
        setContentView(R.layout.activity_main);

      /*
       * Receiver that marks the notification button or refreshes the notification list when a notification arrives
       */
        appInFrontNotificationReceiver = new BroadcastReceiver() {
            // Runs only between onResume and onPause, because the receiver is registered and
            // unregistered there with the local broadcast manager.
            @Override
            public void onReceive(Context context, Intent intent) {
                // On the main menu only the bubble icon changes, and on the notification list the
                // list reloads in place. On any other screen the broadcast is ignored.
                if (currentFragment instanceof NavigationFragment) {
                    rightRightActionBarButton.setImageResource(R.drawable.ic_buble_new);
                } else if (currentFragment instanceof NotificationFragment) {
                    ((NotificationFragment) currentFragment).notifyDataChanged();
                }
            }
        };

        this.customActionBar = (RelativeLayout) findViewById(R.id.custom_action_bar);

        this.leftActionBarButton = (ImageView) customActionBar.findViewById(R.id.action_bar_left_button);
        this.rightRightActionBarButton = (ImageView) customActionBar.findViewById(R.id.action_bar_right_right_button);
        this.rightActionBarButton = (ImageView) customActionBar.findViewById(R.id.action_bar_right_button);
        this.logoActionBarImage = (ImageView) customActionBar.findViewById(R.id.action_bar_logo);
        this.titleActionBar = (TextView) customActionBar.findViewById(R.id.action_bar_title);

        // I will download data every 30 minutes, if possible
        timer = new CountDownTimer(1800000, 1000) {

            // The one-second tick does nothing; only the end of the 1,800,000 ms countdown (30
            // minutes) matters.
            public void onTick(long millisUntilFinished) {
                // do nothing
            }

            // The timer restarts itself only after a download was started. If the network is down
            // when it expires, it stays stopped until the next onResume starts it. With a null
            // selector, loadAllData reads the saved event and group and gives up if either is
            // missing.
            public void onFinish() {
                if (isNetworkAvailable()) {
                    loadAllData(null, false);
                    timer.start();
                }
            }
        };

        // The header font is loaded from assets on every creation and applied only to the title
        // view.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/head_regular.ttf");
        this.titleActionBar.setTypeface(tf);

        // A launch from a notification opens the targeted screen directly, but only when
        // areDataAvailable finds stored texts. Otherwise the launch is handled like a normal
        // start.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(GcmMessageHandler.NOTIFICATION_ACTIVITY) && areDataAvailable()) {
            handleNotification(getIntent());
        } else {
            long eid = PreferenceManager.getDefaultSharedPreferences(this).getLong(IntroFragment.KEY_CHOSEN_EVENT_ID, -1);
            // The condition reduces to eid == -1 or network available. For example, with saved
            // event id 5 and a connection the intro screen still opens; the main menu is shown
            // only when offline with an event already chosen.
            if ((!isNetworkAvailable() && eid == -1) || (isNetworkAvailable() && eid != -1) || eid == -1) {
                // The intro screen is added with INTRO_TAG, a tag replaceFragment can match when
                // it removes duplicates from the back stack.
                currentFragment = new IntroFragment();
                getFragmentManager().beginTransaction().replace(R.id.content_frame, currentFragment, IntroFragment.INTRO_TAG).commit();
                // Both branches register for GCM. registerGcmIfNeeded itself skips the work when a
                // token is stored and was already sent for the current event.
                registerGcmIfNeeded();
            } else {
                currentFragment = new NavigationFragment();
                getFragmentManager().beginTransaction().replace(R.id.content_frame, currentFragment, null).commit();
                registerGcmIfNeeded();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // start runs the full 30-minute countdown again on every resume, so the first periodic
        // download comes 30 minutes after the screen returns.
        timer.start();
        // Pairs with unregisterReceiver in onPause. Only local broadcasts with exactly this action
        // string reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(appInFrontNotificationReceiver, new IntentFilter("cz.daldazo.event.cz.volkswagen.event.NOTIFICATION_ACTIVITY"));
        // With no stored texts the back stack is dropped and the current screen is shown again
        // without the action bar, so Back leaves the activity instead of returning to screens that
        // read the database.
        if (!areDataAvailable()) {
            backStack.clear();
            getFragmentManager().beginTransaction().remove(currentFragment);
            replaceFragment(currentFragment, false, false);
        }
    }


    /*
    this method will be called from on create or on new intent()
    will use data from intent and will set correct fragment with correct data to be displayed
     */
    public void handleNotification(Intent intent) {
        // The notification id comes from the intent extras. Clearing NEW_NOTIFICATIONS first means
        // isNewNotifications no longer reports the preference flag once a notification has been
        // opened.
        long id = intent.getExtras().getLong(GcmMessageHandler.NOTIFICATION_ACTIVITY);
        try {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(NEW_NOTIFICATIONS, false).commit();
            NotificationEntity entity = getDatabaseHelper().getNotificationDao().queryForId(id);
            // A notification missing from the local table leads to the main menu with an empty
            // back stack.
            if (entity == null) {
                backStack.clear();
                replaceFragment(new NavigationFragment(), false, true);
                // go to main menu
            } else {
                // The type selects the target screen and objectId selects the row, matched on the
                // "aid" column, except for catering, which matches "id".
                String type = entity.getType();
                long aid = entity.getObjectId();

                // add main menu in backstack if no fragment currently visible
                if (currentFragment == null) {
                    // When started from a notification no screen is shown yet, so menu screens are
                    // pushed first and Back leads to them. For objectId -1 the stack becomes [main
                    // menu]; otherwise it becomes [main menu, program], and Back shows program
                    // first.
                    if (aid == -1) {
                        backStack.add(new NavigationFragment());
                    } else {
                        backStack.add(new NavigationFragment());
                        backStack.add(new ProgramFragment());
                    }
                }
                // Each known type expects at least one matching row, and get(0) takes the first.
                // Unknown types open the notification list.
                switch (type) {
                    case "catering": {
                        CateringEvent event = getDatabaseHelper().getCateringDao().queryForEq("id", aid).get(0);
                        goToFoodEventDetail(event);
                        break;
                    }
                    // Evening events and speakers both open EveningEventFragment, one through
                    // setEvent and the other through setSpeaker.
                    case "evening": {

                        EveningEvent event = getDatabaseHelper().getEveningDao().queryForEq("aid", aid).get(0);
                        EveningEventFragment fragment = new EveningEventFragment();
                        fragment.setEvent(event);

                        replaceFragment(fragment, true, true);
                        break;
                    }
                    case "speaker": {
                        Speaker speaker = getDatabaseHelper().getSpeakerDao().queryForEq("aid", aid).get(0);
                        EveningEventFragment fragment = new EveningEventFragment();
                        fragment.setSpeaker(speaker);
                        replaceFragment(fragment, true, true);
                        break;
                    }
                    case "talk": {
                        TalkEvent event = getDatabaseHelper().getTalksDao().queryForEq("aid", aid).get(0);
                        PresentationFragment fragment = new PresentationFragment();
                        fragment.setEvent(event);
                        replaceFragment(fragment, true, true);
                        break;
                    }
                    case "group": {
                        replaceFragment(new GroupChooserFragment(), true, true);
                        break;
                    }
                    default: {
                        replaceFragment(new NotificationFragment(), true, true);
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty text table is taken as the sign that event data has been stored. A database
     * error counts as no data.
     */
    public boolean areDataAvailable() {
        Dao<TextEntity, Long> textDao = null;
        try {
            textDao = getDatabaseHelper().getTextDao();
            // queryForAll loads every text row only to test whether the table is empty.
            if (textDao.queryForAll().size() != 0) {
                return true;
            }
            return false;
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume starts the timer again.
        timer.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appInFrontNotificationReceiver);
    }

    // hide custom action bar
    public void hideActionBar() {
        if (customActionBar != null)
            customActionBar.setVisibility(View.GONE);

    }

    // show and initialize left button
    public void setLeftButton(int iconResId, View.OnClickListener listener) {
        // Each of the three button setters shows its button and replaces its icon and listener.
        // They do nothing if onCreate has not looked the views up yet.
        if (leftActionBarButton != null) {
            leftActionBarButton.setVisibility(View.VISIBLE);
            leftActionBarButton.setImageResource(iconResId);
            leftActionBarButton.setOnClickListener(listener);
        }
    }

    public void setRightButton(int iconResId, View.OnClickListener listener) {
        if (rightActionBarButton != null) {
            rightActionBarButton.setVisibility(View.VISIBLE);
            rightActionBarButton.setImageResource(iconResId);
            rightActionBarButton.setOnClickListener(listener);
        }
    }

    public void setRightRightButton(int iconResId, View.OnClickListener listener) {
        if (rightRightActionBarButton != null) {
            rightRightActionBarButton.setVisibility(View.VISIBLE);
            rightRightActionBarButton.setImageResource(iconResId);
            rightRightActionBarButton.setOnClickListener(listener);
        }
    }

    /**
     * Resets the bar for a new screen. All three buttons are hidden first, so screens must call
     * the button setters after this. A non-null title wins over the logo; with a null title and
     * logoId 0, the previous title or logo stays as it was.
     */
    public void setTitleOrLogo(int logoId, String title, boolean setBackButton) {
        leftActionBarButton.setVisibility(View.GONE);
        rightActionBarButton.setVisibility(View.GONE);
        rightRightActionBarButton.setVisibility(View.GONE);

        if (title != null) {
            logoActionBarImage.setVisibility(View.GONE);
            titleActionBar.setText(title);
            titleActionBar.setVisibility(View.VISIBLE);
        } else if (logoId != 0) {
            titleActionBar.setVisibility(View.GONE);
            logoActionBarImage.setImageResource(logoId);
            logoActionBarImage.setVisibility(View.VISIBLE);
        }
        // The back arrow takes the left slot and calls onBackPressed, so it pops the activity's
        // own back stack rather than the FragmentManager's.
        if (setBackButton) {
            leftActionBarButton.setVisibility(View.VISIBLE);
            leftActionBarButton.setImageResource(R.drawable.ic_back);
            leftActionBarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            rightActionBarButton.setVisibility(View.GONE);
        }
    }

    public void replaceFragment(Fragment fragment, boolean addToBackstack, boolean showActionBar) {
        if (addToBackstack) {
            // With no current fragment there is nothing to push, so the new screen just becomes
            // current. This is the case right after a notification launch.
            if (currentFragment != null) {
                for (int i = 0; i < backStack.size(); i++) {
                    if (currentFragment.getTag() != null) {
                        if (backStack.get(i).getTag() != null) {
                            if (backStack.get(i).getTag().equals(currentFragment.getTag())) {
                                backStack.remove(i);
                                break;
                            }
                        }
                    }
                }
                backStack.add(currentFragment);
                currentFragment = fragment;
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            } else {
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                currentFragment = fragment;
            }
        } else {
            // Without addToBackstack the previous screen is discarded, and Back returns to
            // whatever was pushed before it.
            currentFragment = fragment;
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
        if (showActionBar) {
            customActionBar.setVisibility(View.VISIBLE);
        } else {
            customActionBar.setVisibility(View.GONE);
        }
    }

    /**
     * Pops the most recent screen and shows it. The screen being left is dropped, not pushed, and
     * the action bar keeps the visibility from the last replaceFragment call unless the shown
     * screen changes it.
     */
    @Override
    public void onBackPressed() {
        if (backStack.size() == 0) {
            super.onBackPressed();
            return;
        }
        Fragment fragment = backStack.get(backStack.size() - 1);
        backStack.remove(backStack.size() - 1);
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        currentFragment = fragment;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is released only if getDatabaseHelper fetched it, which keeps
        // OpenHelperManager's getHelper and releaseHelper calls paired.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * The ORMLite helper is fetched lazily on first use and then reused until onDestroy releases
     * it.
     */
    public DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Handles intents delivered to the existing activity. Unlike onCreate, it ignores intents
     * without a notification extra instead of choosing a start screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(GcmMessageHandler.NOTIFICATION_ACTIVITY) && areDataAvailable()) {
            handleNotification(intent);
        }
    }

    public void loadAllData(EventSelector eventSelector, boolean deleteAllData) {
        // Without a connection nothing is requested and only a warning is logged.
        if (isNetworkAvailable()) {
            if (eventSelector == null) {
                eventSelector = new EventSelector();
                eventSelector.setId(PreferenceManager.getDefaultSharedPreferences(this).getLong(IntroFragment.KEY_CHOSEN_EVENT_ID, -1));
                eventSelector.setDefaultGroupId(PreferenceManager.getDefaultSharedPreferences(this).getInt(IntroFragment.KEY_CHOSEN_GROUP_ID, -1));
                // Either preference at -1 means no event or no group has been chosen yet. The call
                // then returns without starting any request.
                if (eventSelector.getId() == -1 || eventSelector.getDefaultGroupId() == -1) {
                    return;
                }
            }
            /*
            check if the current group id is also one in the list of groups
             */
            this.groupRequest = new ApiRequest("event/" + eventSelector.getId() + "/group", ApiRequest.ApiMethodType.GET);
            // Copied to a final local so that the nested callbacks can read it.
            final EventSelector finalEventSelector = eventSelector;
            this.groupRequest.setFinishListener(new ApiRequest.OnRequestFinishListener() {
                @Override
                public void onMainFinish(ApiRequest request, String data) {
                    // A failed group request, or a response that cannot be parsed, ends the chain
                    // here: no data request starts and onDownloadFinished is not called.
                    if (request.requestIsOK()) {
                        try {
                            JSONObject jsonRoot = new JSONObject(new JSONTokener(data));
                            JSONArray jsonData = jsonRoot.getJSONArray("data");
                            boolean isChosenGroupOk = false;
                            // Example: with saved group 12 and the server listing groups 3 and 12,
                            // the loop stops at 12 and the download continues at once. If 12 were
                            // missing, the event itself is fetched to learn its default group.
                            for (int i = 0; i < jsonData.length(); i++) {
                                if (finalEventSelector.getDefaultGroupId() == jsonData.getJSONObject(i).getInt("id")) {
                                    isChosenGroupOk = true;
                                    break;
                                }
                            }
                            if (!isChosenGroupOk) {
                                ApiRequest groupRequest = new ApiRequest("event/" + finalEventSelector.getId(), ApiRequest.ApiMethodType.GET);
                                List<Pair<String, String>> headersInner = new ArrayList<>();
                                headersInner.add(new Pair<String, String>(NOTIFICATION_DEVICE_ID, getAndroidId()));
                                headersInner.add(new Pair<String, String>(getString(R.string.password_keyword), PreferencesHelper.getPassword(getApplicationContext(), finalEventSelector.getId(), PreferencesHelper.PasswordType.eventPassword)));
                                groupRequest.setHeaders(headersInner);
                                groupRequest.setFinishListener(new ApiRequest.OnRequestFinishListener() {
                                    @Override
                                    public void onMainFinish(ApiRequest request, String data) {
                                        if (request.requestIsOK()) {
                                            try {
                                                JSONObject jsonRoot = new JSONObject(new JSONTokener(data));
                                                int defGroup;
                                                // A null defaultGroup falls back to group id 7 and a
                                                // null name to an empty string. KEY_GROUP_CHOSEN is
                                                // written as false together with the new id and
                                                // name.
                                                if (jsonRoot.getJSONObject("data").isNull("defaultGroup")) {
                                                    defGroup = 7;
                                                } else {
                                                    defGroup = jsonRoot.getJSONObject("data").getInt("defaultGroup");
                                                }
                                                String defGroupName = jsonRoot.getJSONObject("data").isNull("defaultGroupName") ? "" : jsonRoot.getJSONObject("data").getString("defaultGroupName");
                                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                                        .edit()
                                                        .putInt(IntroFragment.KEY_CHOSEN_GROUP_ID, defGroup)
                                                        .putString(SettingsFragment.KEY_GROUP_NAME, defGroupName)
                                                        .putBoolean(IntroFragment.KEY_GROUP_CHOSEN, false)
                                                        .apply();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // Reached even when parsing the event failed, but only
                                            // when the inner request itself succeeded.
                                            continueDownload(finalEventSelector, deleteAllData);
                                        }
                                    }

                                    @Override
                                    public void onBackgroundFinish(ApiRequest request, String data) {

                                    }
                                });
                                groupRequest.setLogEnabled(true);
                                groupRequest.execute();
                            } else {
                                continueDownload(finalEventSelector, deleteAllData);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onBackgroundFinish(ApiRequest request, String data) {
                }
            });
            this.groupRequest.setLogEnabled(true);
            this.groupRequest.execute();
        } else {
            Log.w("Tasks not fired: ", "No internet connection");
        }
    }

    /**
     * Builds the four data requests first and executes them together at the end. Each callback
     * stores its part and then calls finishedDownloading, so onDownloadFinished runs from a
     * callback that finds every tracked request OK.
     */
    private void continueDownload(EventSelector eventSelector, final boolean deleteAllData) {
        //=========================================================== MODULES REQUEST ===========================================================
        this.modulesRequest = new ApiRequest("event/" + eventSelector.getId(), ApiRequest.ApiMethodType.GET);
        // Event-level requests carry the device id and the saved event password as headers. The
        // password header's name comes from a string resource.
        List<Pair<String, String>> headersInner = new ArrayList<>();
        headersInner.add(new Pair<String, String>(NOTIFICATION_DEVICE_ID, getAndroidId()));
        headersInner.add(new Pair<String, String>(getString(R.string.password_keyword), PreferencesHelper.getPassword(this, eventSelector.getId(), PreferencesHelper.PasswordType.eventPassword)));

        this.modulesRequest.setHeaders(headersInner);
        this.modulesRequest.setFinishListener(new ApiRequest.OnRequestFinishListener() {
            @Override
            public void onMainFinish(ApiRequest request, String data) {
                // Modules are stored as the raw JSON text of data.modules. When modules is null
                // the previously stored value is kept.
                if (request.requestIsOK()) {
                    try {
                        JSONObject jsonRoot = new JSONObject(new JSONTokener(data));
                        if (!jsonRoot.getJSONObject("data").isNull("modules")) {
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                    .edit()
                                    .putString(IntroFragment.KEY_ALLOWED_MODULES, jsonRoot.getJSONObject("data").getJSONObject("modules").toString())
                                    .apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (finishedDownloading()) {
                        onDownloadFinished();
                    }
                }
            }

            @Override
            public void onBackgroundFinish(ApiRequest request, String data) {

            }
        });


        //=========================================================== TEXTS REQUEST ===========================================================
        this.textsRequest = new ApiRequest("event/" + eventSelector.getId() + "/text");
        this.textsRequest.setFinishListener(new ApiRequest.OnRequestFinishListener() {
            @Override
            public void onMainFinish(ApiRequest request, String data) {
                if (request.requestIsOK()) {
                    try {
                        List<TextEntity> entities = new ArrayList<>();
                        JSONObject jsonRoot = new JSONObject(new JSONTokener(data));
                        // The server may send data as an array or as a single object, and both
                        // become a list of TextEntity.
                        if (jsonRoot.optJSONArray("data") != null) {
                            JSONArray jsonData = jsonRoot.getJSONArray("data");
                            for (int i = 0; i < jsonData.length(); i++) {
                                TextEntity entity = new TextEntity((JSONObject) jsonData.get(i));
                                entities.add(entity);
                                // download the image if type is 'image' and text contains http
                                if (entity.getType().equals("image") && entity.getText() != null && entity.getText().contains("http")) {
                                    // Image texts whose value contains a URL are fetched in the
                                    // background. The task later overwrites the text with the
                                    // local file path and updates the row.
                                    ImageDownloadTask task = new ImageDownloadTask();
                                    task.execute(entity);
                                }
                            }
                        } else {
                            entities.add(new TextEntity(jsonRoot.getJSONObject("data")));

                        }
                        // An empty list leaves the stored texts untouched. Otherwise the table is
                        // cleared and refilled, whether or not deleteAllData is set.
                        if (entities.size() > 0) {
                            Dao<TextEntity, Long> textDao = getDatabaseHelper().getTextDao();
                            if (deleteAllData) {
                                textDao.deleteBuilder().delete();
                            }
                            textDao.deleteBuilder().delete();
                            for (TextEntity entity : entities) {
                                textDao.create(entity);
                            }
                        }
                    } catch (JSONException | SQLException e) {
                        e.printStackTrace();
                    }
                    if (finishedDownloading()) {
                        onDownloadFinished();
                    }
                }
            }

            @Override
            public void onBackgroundFinish(ApiRequest request, String data) {

            }
        });

        //=========================================================== SCHEDULE REQUEST ===========================================================
        this.scheduleRequest = new ApiRequest("event/" + eventSelector.getId() + "/schedule/?group=" + eventSelector.getDefaultGroupId());
        this.scheduleRequest.setFinishListener(new ApiRequest.OnRequestFinishListener() {
            @Override
            public void onMainFinish(ApiRequest request, String data) {
                if (request.requestIsOK()) {
                    try {
                        JSONObject jsonRoot = new JSONObject(new JSONTokener(data));
                        if (jsonRoot.getJSONArray("data") != null) {
                            // The detail list is reset before any talk or catering request is
                            // queued, so the check at the end of this callback already sees every
                            // detail request spawned from this schedule.
                            requests = new ArrayList<>();
                            JSONArray jsonData = jsonRoot.getJSONArray("data");
                            final Dao<Speaker, Long> speakerDao = getDatabaseHelper().getSpeakerDao();
                            final Dao<TalkEvent, Long> talkDao = getDatabaseHelper().getTalksDao();
                            final Dao<CateringEvent, Long> cateringDao = getDatabaseHelper().getCateringDao();
                            final Dao<Food, Long> foodDao = getDatabaseHelper().getFoodDao();
                            final Dao<EveningEvent, Long> eveningDao = getDatabaseHelper().getEveningDao();

                            // Talks, speakers and evening items are rebuilt each time a schedule
                            // response is parsed. Catering and food rows survive unless
                            // deleteAllData is set, and are merged below instead.
                            talkDao.deleteBuilder().delete();
                            speakerDao.deleteBuilder().delete();
                            eveningDao.deleteBuilder().delete();
                            if (deleteAllData) {
                                cateringDao.deleteBuilder().delete();
                                foodDao.deleteBuilder().delete();
                            }
                            // Each schedule item is handled by its type. Talks and catering need a
                            // further request for their details, side items are stored straight
                            // from the schedule entry, and other types are skipped.
                            for (int i = 0; i < jsonData.length(); i++) {
                                JSONObject jsonObject = jsonData.getJSONObject(i);
                                String type = jsonObject.getString("type");
                                switch (type) {
                                    case "talk": {
                                        ApiRequest talkApiRequest = new ApiRequest("talk/" + jsonObject.getInt("id"));
                                        talkApiRequest.setFinishListener(new ApiRequest.OnRequestFinishListener() {
                                            @Override
                                            public void onMainFinish(ApiRequest request, String data) {
                                                if (request.requestIsOK()) {
                                                    try {
                                                        JSONObject dataRoot = new JSONObject(new JSONTokener(data)).getJSONObject("data");
                                                        // The talk row is created before its speakers so
                                                        // that each speaker can reference it through
                                                        // setTalkEvent.
                                                        TalkEvent talk = new TalkEvent(dataRoot, talkDao);
                                                        talkDao.create(talk);
                                                        JSONArray speakerArray;
                                                        if (dataRoot.isNull("speakers")) {
                                                            speakerArray = new JSONArray();
                                                        } else {
                                                            speakerArray = dataRoot.getJSONArray("speakers");
                                                        }
                                                        for (int i = 0; i < speakerArray.length(); i++) {
                                                            Speaker speaker = new Speaker((JSONObject) speakerArray.get(i));
                                                            speaker.setTalkEvent(talk);
                                                            speakerDao.create(speaker);
                                                            // Speaker photos given as URLs are downloaded and
                                                            // replaced by local paths, like image texts.
                                                            if (speaker.getPhoto() != null && speaker.getPhoto().contains("http")) {
                                                                (new ImageDownloadTask()).execute(speaker);
                                                            }
                                                        }
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // Each detail callback repeats the completion check,
                                                    // because it may be the last request to finish.
                                                    if (finishedDownloading()) {
                                                        onDownloadFinished();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onBackgroundFinish(ApiRequest request, String data) {

                                            }
                                        });
                                        requests.add(talkApiRequest);
                                        talkApiRequest.setLogEnabled(true);
                                        talkApiRequest.execute();
                                        break;
                                    }
                                    case "catering": {

                                        ApiRequest foodRequest = new ApiRequest("catering/" + jsonObject.getInt("id"));
                                        foodRequest.setFinishListener(new ApiRequest.OnRequestFinishListener() {
                                            @Override
                                            public void onMainFinish(ApiRequest request, String data) {
                                                if (request.requestIsOK()) {
                                                    try {
                                                        JSONObject dataRoot = new JSONObject(new JSONTokener(data)).getJSONObject("data");
                                                        CateringEvent catering = new CateringEvent(dataRoot, cateringDao);
                                                        // createIfNotExists keeps an existing row with the
                                                        // same id, so update is then called to write the
                                                        // fresh fields into it.
                                                        cateringDao.createIfNotExists(catering);
                                                        cateringDao.update(catering);
                                                        JSONArray foodArray;
                                                        if (dataRoot.isNull("items")) {
                                                            foodArray = new JSONArray();
                                                        } else {
                                                            foodArray = dataRoot.getJSONArray("items");
                                                        }
                                                        for (int i = 0; i < foodArray.length(); i++) {
                                                            Food foodPart = new Food((JSONObject) foodArray.get(i));
                                                            foodPart.setEvent(catering);
                                                            // createIfNotExists returns the stored row when one
                                                            // exists, and only the position is copied onto it.
                                                            // Example: stored position 2 and received position 4
                                                            // lead to an update writing 4; other fields of an
                                                            // existing item keep their stored values.
                                                            Food storedFood = foodDao.createIfNotExists(foodPart);
                                                            if (storedFood.getPosition() != foodPart.getPosition()) {
                                                                storedFood.setPosition(foodPart.getPosition());
                                                                foodDao.update(storedFood);
                                                            }
                                                        }

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (finishedDownloading()) {
                                                        onDownloadFinished();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onBackgroundFinish(ApiRequest request, String data) {

                                            }
                                        });
                                        requests.add(foodRequest);
                                        foodRequest.setLogEnabled(true);
                                        foodRequest.execute();
                                        break;
                                    }

                                    case "side": {
                                        EveningEvent evening = new EveningEvent(jsonObject);
                                        eveningDao.create(evening);
                                        break;
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    if (finishedDownloading()) {
                        onDownloadFinished();
                    }
                }
            }

            @Override
            public void onBackgroundFinish(ApiRequest request, String data) {

            }
        });

        //=========================================================== NOTIFICATION REQUEST ===========================================================
        this.notificationsRequest = new ApiRequest("notification");
        // The notification request carries only the device id header, not the event password.
        List<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair<String, String>(NOTIFICATION_DEVICE_ID, getAndroidId()));
        this.notificationsRequest.setHeaders(headers);
        this.notificationsRequest.setFinishListener(new ApiRequest.OnRequestFinishListener() {
            @Override
            public void onMainFinish(ApiRequest request, String data) {
                if (request.requestIsOK()) {
                    try {
                        List<NotificationEntity> entities = new ArrayList<>();
                        JSONObject jsonRoot = new JSONObject(new JSONTokener(data));
                        if (jsonRoot.optJSONArray("data") != null) {
                            JSONArray jsonData = jsonRoot.getJSONArray("data");
                            for (int i = 0; i < jsonData.length(); i++) {
                                entities.add(new NotificationEntity((JSONObject) jsonData.get(i)));
                            }
                        } else {
                            entities.add(new NotificationEntity(jsonRoot.getJSONObject("data")));

                        }
                        Dao<NotificationEntity, Long> notificationDao = getDatabaseHelper().getNotificationDao();
                        if (deleteAllData) {
                            notificationDao.deleteBuilder().delete();
                        }
                        // Counting happens before the table is cleared: 3 stored and 5 received
                        // sets the flag, 5 and 5 does not. With deleteAllData the count is already
                        // 0, so any non-empty response marks new notifications.
                        if (notificationDao.queryForAll().size() < entities.size()) {
                            /* app had less notifications in db so new must have been downloaded*/
                            newNotifications = true;
                        }
                        // The table is then replaced by the received list, so stored notifications
                        // missing from the response are dropped.
                        notificationDao.deleteBuilder().delete();
                        if (entities.size() > 0) {
                            for (NotificationEntity notif : entities) {
                                notificationDao.create(notif);
                            }
                        }
                    } catch (JSONException | SQLException e) {
                        e.printStackTrace();
                    }
                    if (finishedDownloading()) {
                        onDownloadFinished();
                    }
                }
            }

            @Override
            public void onBackgroundFinish(ApiRequest request, String data) {

            }
        });

        this.modulesRequest.setLogEnabled(true);
        this.modulesRequest.execute();
        this.textsRequest.setLogEnabled(true);
        this.textsRequest.execute();
        this.scheduleRequest.setLogEnabled(true);
        this.scheduleRequest.execute();
        this.notificationsRequest.setLogEnabled(true);
        this.notificationsRequest.execute();
    }

    /**
     * True only when the four data requests and every detail request in requests report OK. A
     * single failed detail request keeps it false.
     */
    private boolean finishedDownloading() {
        boolean detailRequestsOk = true;
        for (int i = 0; i < requests.size(); i++) {
            if (!requests.get(i).requestIsOK()) {
                detailRequestsOk = false;
            }
        }
        return this.modulesRequest.requestIsOK() && this.textsRequest.requestIsOK() && this.scheduleRequest.requestIsOK() && this.notificationsRequest.requestIsOK() && detailRequestsOk;
    }

    /*
    This is a primary place for events after data has been downloaded/read
     */
    private void onDownloadFinished() {
        // Passes completion to whichever screen is showing: the intro and group chooser screens
        // are told the download finished, and the main menu hides its update dialog. Other screens
        // get nothing.
        if (finishedDownloading() && currentFragment != null && currentFragment instanceof IntroFragment) {
            IntroFragment fragment = (IntroFragment) currentFragment;
            fragment.notifyDownloadFinished();
        } else if (finishedDownloading() && currentFragment != null && currentFragment instanceof GroupChooserFragment) {
            GroupChooserFragment fragment = (GroupChooserFragment) currentFragment;
            fragment.notifyDownloadFinished();
        } else if (finishedDownloading() && currentFragment != null && currentFragment instanceof NavigationFragment) {
            NavigationFragment fragment = (NavigationFragment) currentFragment;
            fragment.hideDialogIfUpdated();
        }
    }

    /**
     * Trims a "day time" string to the day plus hours and minutes: "A 08:15:42.5" gives "A 08:15".
     * The input needs a space and at least one colon after it; otherwise an array index is out of
     * range and the call throws.
     */
    public static String formatDate(String date) {
        String day = date.split(" ")[0];
        String time = date.split(" ")[1].split("\\.")[0];
        time = time.split(":")[0] + ":" + time.split(":")[1]; // get just first two total time items - hours and minutes
        return day + " " + time;
    }

    /*
    Method checks the preferences flag and the variable newNotifications, to determine if a new message is included
     */
    public boolean isNewNotifications() {
        // check if newNotifications is true via preferences
        boolean pref = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(NEW_NOTIFICATIONS, false);
        // The stored flag is used up when read: the first call after it was set returns true and
        // writes false, and later calls fall back to the in-memory flag.
        if (pref) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(NEW_NOTIFICATIONS, false).commit();
            return true;
        }
        return newNotifications;
    }

    public void setNewNotifications(boolean newNotifications) {
        this.newNotifications = newNotifications;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        // A null network info means no active network, and an active network must also be
        // connected to count.
        if (info != null && info.isConnected())
            return true;

        return false;
    }

    public String getImagesDir() {
        // returns null if external storage is not available
        File myDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Pictures go to the app-specific external pictures directory, which is created on demand.
        // Null is returned when external storage gives no directory.
        if (myDir != null) {
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            return myDir.getAbsolutePath();
        }
        return null;
    }

    public String saveImg(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                // Each bitmap gets a random UUID file name, so repeated saves do not reuse a name.
                // Any failure while writing is logged and null is returned.
                String uid = UUID.randomUUID().toString();
                String imagePathAndName = this.getImagesDir() + "/" + uid + ".png";
                FileOutputStream out = new FileOutputStream(imagePathAndName);
                // PNG is lossless, so the quality argument has no effect on the file.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                return imagePathAndName;
            } catch (Exception e) {
                Log.e("Error saving bitmap!", "");
            }
        }
        return null;
    }

    /**
     * A value containing "http" loads from the network. Any other non-null value without the text
     * "null" is treated as a local file path. Everything else shows defaultPic, and a failed load
     * also falls back to it. For example, "null/x.png" shows the default.
     */
    public void loadImage(PictureLayout image, String imageUri, int defaultPic) {
        if (imageUri != null && imageUri.contains("http")) {
            Picasso.with(this).load(imageUri).error(defaultPic).into(image);
        } else if (imageUri != null && !imageUri.contains("null")) {
            try {
                File img = new File(imageUri);
                Picasso.with(this).load(img).error(defaultPic).into(image);
            } catch (Exception e) {
                Picasso.with(this).load(defaultPic).into(image);
            }
        } else {
            Picasso.with(this).load(defaultPic).into(image);
        }
    }

    /**
     * Makes the same three-way choice as loadImage, but loads into a plain ImageView.
     */
    public void loadCircleImage(ImageView image, String imageUri, int defaultPic) {
        if (imageUri != null && imageUri.contains("http")) {
            Picasso.with(this).load(imageUri).error(defaultPic).into(image);
        } else if (imageUri != null && !imageUri.contains("null")) {
            try {
                File img = new File(imageUri);
                Picasso.with(this).load(img).error(defaultPic).into(image);
            } catch (Exception e) {
                Picasso.with(this).load(defaultPic).into(image);
            }
        } else {
            Picasso.with(this).load(defaultPic).into(image);
        }
    }

    /**
     * Downloads the image an entity points to, halves its size, saves it through saveImg, and
     * writes the local path back into the entity and its row, so later loads read the file instead
     * of the URL. Only TextEntity and Speaker arguments are recognised.
     */
    public class ImageDownloadTask extends AsyncTask<Object, Void, Void> {
        protected Void doInBackground(Object... obj) {
            URL myFileUrl = null;
            try {
                if (obj[0] instanceof TextEntity) {
                    myFileUrl = new URL(((TextEntity) obj[0]).getText());
                } else if (obj[0] instanceof Speaker) {
                    myFileUrl = new URL(((Speaker) obj[0]).getPhoto());
                }
                // For any other argument type there is no URL, and the task cancels itself.
                if (myFileUrl == null) {
                    cancel(true);
                } else {

                    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                    // Only the connect timeout is set to 9 seconds; reading the stream has no
                    // timeout set here.
                    conn.setConnectTimeout(9000); // wait 9 seconds for image

                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    Bitmap myBitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();
                    // The 0.5 scale truncates to whole pixels, so an 801 by 600 image becomes 400
                    // by 300.
                    Bitmap smallerBitmap = Bitmap.createScaledBitmap(myBitmap, (int) (myBitmap.getWidth() * 0.5), (int) (myBitmap.getHeight() * 0.5), true);
                    // saveImg may return null, and that null is then written as the entity's text
                    // or photo, which loadImage shows as the default picture.
                    String localPath = saveImg(smallerBitmap);
                    // Both bitmaps are recycled once saved, because only the file is kept.
                    myBitmap.recycle();
                    smallerBitmap.recycle();
                    if (obj[0] instanceof TextEntity) {
                        ((TextEntity) obj[0]).setText(localPath);
                        getDatabaseHelper().getTextDao().update((TextEntity) obj[0]);
                    } else if (obj[0] instanceof Speaker) {
                        ((Speaker) obj[0]).setPhoto(localPath);
                        getDatabaseHelper().getSpeakerDao().update((Speaker) obj[0]);
                    }
                }

            } catch (IOException | SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    public void goToFoodEventDetail(CateringEvent event) {
        FoodEventDetailFragment fragment = new FoodEventDetailFragment();
        fragment.setEvent(event);
        replaceFragment(fragment, true, true);
    }

    public void goToSendQuestion(TalkEvent event, int position) {
        QuestionFragment fragment = new QuestionFragment();
        // position indexes the talk's speaker list, so it must be below that list's size.
        fragment.setSpeaker(event.getSpeakerList().get(position));
        replaceFragment(fragment, true, true);

    }

    /**
     * Returns true at once when a login token is stored. Otherwise it shows the login dialog and
     * returns false, and on a successful login it opens the catering detail or the question screen
     * itself. Callers should therefore navigate only on true.
     */
    public boolean isUserLogged(final Event event, final int position) {
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString(LOGIN_TOKEN, null);
        if (token != null) {
            return true;
        } else {

            final LoginDialog dialog = new LoginDialog(this);
            dialog.setListener(new LoginDialog.OnLoginFinished() {
                @Override
                public void onLoginDone(boolean success) {
                    /* after a successful login continue to the catering detail or to the question for the talk */
                    if (success) {
                        dialog.cancel();
                        hideKeyboard();
                        // Any event that is not catering is cast to TalkEvent here.
                        if (event instanceof CateringEvent) {
                            goToFoodEventDetail((CateringEvent) event);
                        } else {
                            goToSendQuestion((TalkEvent) event, position);
                        }
                    }
                }
            });
            dialog.show();
            return false;
        }
    }

    private void hideKeyboard() {
        // With no focused view there is no window token and nothing to hide.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    //============================================== NOTIFICATIONS ================================================= //
    public void updateGcmWhenEventSelected() {
        // Runs registration again, so a newly chosen event is posted with the stored token when
        // isEventChanged sees a difference.
        registerGcmIfNeeded();
    }

    /**
     * If Google Play services are available, registers for GCM or sends the token to the server when needed
     */
    private void registerGcmIfNeeded() {
        if (checkGooglePlayServices()) {
            Timber.d("GCM OK");
            String regId = PreferenceManager.getDefaultSharedPreferences(this).getString(GCM_REG_ID, null);
            Timber.d("token: %s", regId);
            // Without a stored token, a background registration runs and posts the token when
            // done. With a token, it is posted again only if the last post failed or a different
            // event is now selected, and only when online.
            if (regId == null && isNetworkAvailable()) {
                RegisterGcmTask registerGcmTask = new RegisterGcmTask(this);
                registerGcmTask.execute();
            } else {
                boolean regIdSent = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(GCM_REG_ID + "boolean", false);
                if (regId != null && (!regIdSent || isEventChanged()) && isNetworkAvailable()) {
                    sendTokenToServer();
                }
            }
        } else {
            Timber.d("not available");
        }
    }

    /**
     * Check which event is selected, if it differs from the last one sent to the server, method returns true
     *
     * @return true if different event selected, false otherwise
     */
    private boolean isEventChanged() {
        // -1 on both sides, meaning nothing chosen and nothing sent, counts as unchanged.
        long selectedEventId = PreferenceManager.getDefaultSharedPreferences(this).getLong(IntroFragment.KEY_CHOSEN_EVENT_ID, -1);
        long lastSentEventId = PreferenceManager.getDefaultSharedPreferences(this).getLong(GCM_LAST_EVENT, -1);
        if (selectedEventId == lastSentEventId) {
            Timber.d("Selected event id %d has been already sent to server/GCM", selectedEventId);
            return false;
        } else {
            Timber.d("New event has been selected, update GCM");
            return true;
        }
    }

    private boolean checkGooglePlayServices() {
        // Check that Google Play serivces is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            // Get the error dialog from Google Play services
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                    1);
            // If Google Play services can provide an error dialog
            if (errorDialog != null) {
                // Show the error dialog
                errorDialog.show();
            }
            // When the services are missing or need an update, the library's error dialog is shown
            // with request code 1 and registration is skipped.
            return false;
        }
    }

    private class RegisterGcmTask extends AsyncTask<Void, Void, String> {

        private Context context;

        public RegisterGcmTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            String registrationId = null;
            try {
                // register is a blocking network call, which is why it runs in doInBackground.
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                registrationId = gcm.register(SENDER_ID);
            } catch (IOException ex) {
                // registration failed, registration id stays null
            }
            return registrationId;
        }

        @Override
        protected void onPostExecute(String regId) {
            // The result is stored even when null, and sendTokenToServer then logs the failure. A
            // null token also lets the next registerGcmIfNeeded try registering again.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(GCM_REG_ID, regId).commit();
            sendTokenToServer();
        }
    }

    private void sendTokenToServer() {
        Timber.d("sendTokenToServer");
        String regId = PreferenceManager.getDefaultSharedPreferences(this).getString(GCM_REG_ID, null);
        final long eventId = PreferenceManager.getDefaultSharedPreferences(this).getLong(IntroFragment.KEY_CHOSEN_EVENT_ID, -1);
        if (regId == null) {
            Timber.e("GCM not registered: Failed");
        } else {
            // Posts the token, device id and OS details to "device". event_id is added only when
            // an event is chosen.
            ApiRequest postDeviceInformation = new ApiRequest("device", ApiRequest.ApiMethodType.POST);
            JSONObject json = new JSONObject();
            try {
                String deviceUid = getAndroidId();
                json.put("device_id", deviceUid);
                json.put("token", regId);
                json.put("os_name", "Android");
                // os_version carries the SDK level and os_build carries the release string.
                json.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
                json.put("os_build", String.valueOf(Build.VERSION.RELEASE));
                if (eventId != -1) {
                    json.put("event_id", String.valueOf(eventId));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            postDeviceInformation.setBody(json);

            postDeviceInformation.setFinishListener(new ApiRequest.OnRequestFinishListener() {
                @Override
                public void onMainFinish(ApiRequest apiRequest, String data) {
                    try {
                        JSONObject dataJson = new JSONObject(new JSONTokener(data));
                        // The outcome is read from a status field in the response body. A missing
                        // status or anything other than 200 stores the sent flag as false, so the
                        // next registerGcmIfNeeded posts again. A response that is not JSON leaves
                        // the flag unchanged.
                        if (dataJson.isNull("status") || dataJson.getInt("status") != 200) {
                            // failed to send token to server
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean(GCM_REG_ID + "boolean", false).apply();

                        } else {  // 200 means request was ok and token was sent
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean(GCM_REG_ID + "boolean", true).apply();


                            // The last event is recorded only for a real event id, so
                            // isEventChanged compares against the event of the last successful
                            // post.
                            if (eventId != -1) {
                                // store eventId which was used for sending the token to update gcm/server info once new event is used
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putLong(GCM_LAST_EVENT, eventId).apply();

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onBackgroundFinish(ApiRequest apiRequest, String data) {

                }

            });
            postDeviceInformation.setLogEnabled(true);
            postDeviceInformation.execute();
        }
    }


    /**
     * ANDROID_ID identifies the device to the server, both in request headers and in the device
     * registration body.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    //===================================== END NOTIFICATIONS =================================

}
