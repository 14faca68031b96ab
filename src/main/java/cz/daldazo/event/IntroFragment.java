/*
 * Lists active events fetched from the "event" endpoint, grouped under collapsible headers by
 * event name, and lets the user pick one. loadData parses the response into mDatas, and
 * addDataToList rebuilds the views from it. Tapping an event calls
 * startLoadingAllDataForChosenEvent, which requests "event/{id}" with the device id and, for
 * protected events, a password header. On success it stores the chosen event, default group and
 * modules in the default shared preferences and hands off to MainActivity. An error of 401 or 404
 * reopens the password dialog, so a wrong password loops back through showPasswordDialog until a
 * load succeeds or the user stops.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cz.daldazo.event.api.ApiRequest;
import cz.daldazo.event.dialogs.PasswordDialog;
import cz.daldazo.event.entity.excluded.EventSelector;
import cz.daldazo.event.entity.excluded.EventSelectorWrapper;
import cz.daldazo.event.entity.excluded.Module;
import cz.daldazo.event.entity.excluded.TimeStamp;
import cz.daldazo.event.helpers.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class IntroFragment extends Fragment {

    public static final String INTRO_TAG = "cz.daldazo.event.IntroFragment";
    /**
     * Holds the id of the last event whose details loaded successfully; a child tap reads it with
     * -1 as the default to decide whether the tapped event is already the current one.
     */
    public static final String KEY_CHOSEN_EVENT_ID = "cz.volkwsagen.event.KEY_CHOSEN_EVENT_ID";
    /**
     * Stores the event's "modules" object as JSON text, written only when the response contains a
     * non-null "modules".
     */
    public static final String KEY_ALLOWED_MODULES = "cz.volkwsagen.event.KEY_ALLOWED_MODULES";
    /**
     * Written with the event's default group only while KEY_GROUP_CHOSEN is false, so a stored
     * choice is left untouched.
     */
    public static final String KEY_CHOSEN_GROUP_ID = "cz.volkwsagen.event.KEY_CHOSEN_GROUP_ID";
    /**
     * A flag that, when true, makes the event load keep the stored group id and name; a tap on a
     * different event resets it to false.
     */
    public static final String KEY_GROUP_CHOSEN = "cz.daldazo.event.KEY_GROUP_CHOSEN";
    private LinearLayout eventsList;
    /**
     * Holds one wrapper per distinct event name, in the order names first appear, and is replaced
     * as a whole after each successful parse; addDataToList reads it.
     */
    private List<EventSelectorWrapper> mDatas;
    private RelativeLayout loadingView;
    private TextView noInternet;
    private ScrollView scrollView;


    public IntroFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view fields must be bound before loadData runs at the end, because loadData and its
        // callbacks toggle noInternet, scrollView and loadingView.
        View v = inflater.inflate(R.layout.fragment_intro, container, false);
        ((MainActivity) getActivity()).hideActionBar();
        loadingView = (RelativeLayout) v.findViewById(R.id.loading_overlay);
        eventsList = (LinearLayout) v.findViewById(R.id.events_list2);
        TextView load = (TextView) v.findViewById(R.id.txt_load);
        load.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/head_regular.ttf"));
        noInternet = (TextView) v.findViewById(R.id.no_internet);
        noInternet.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/head_regular.ttf"));
        scrollView = (ScrollView) v.findViewById(R.id.scroll);
        // The reload button re-runs the whole event list fetch, which also rebuilds the list from
        // scratch.
        ImageButton reload = (ImageButton) v.findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        loadData();
        return v;
    }

    /**
     * Fetches one event's details and commits it as the chosen event. isSet is true when the
     * tapped event already matches the stored event id, and loadAllData receives its negation. A
     * null or empty password sends only the device id header.
     */
    private void startLoadingAllDataForChosenEvent(final EventSelector eventSelector, final boolean isSet, final String password) {
        // Offline, only the no-internet message is shown; the list and overlay keep their current
        // visibility.
        if (((MainActivity) getActivity()).isNetworkAvailable()) {
            noInternet.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            // The path appends the numeric id, e.g. id 12 gives "event/12".
            ApiRequest request = new ApiRequest("event/" + eventSelector.getId(), ApiRequest.ApiMethodType.GET);
            List<Pair<String, String>> headers = new ArrayList<>();
            headers.add(new Pair<>(MainActivity.NOTIFICATION_DEVICE_ID, ((MainActivity) getActivity()).getAndroidId()));
            // TextUtils.isEmpty is true for both null and "", so calls for events without a
            // password add no password header.
            if(!TextUtils.isEmpty(password)){
                Timber.d("adding password header");
                headers.add(new Pair<>(getString(R.string.password_keyword),password));
            }
            request.setHeaders(headers);

            request.setFinishListener(new ApiRequest.OnRequestFinishListener() {
                @Override
                public void onBackgroundFinish(ApiRequest request, String response) {
                }

                @Override
                public void onMainFinish(ApiRequest request, String response) {
                    if (request.requestIsOK()) {
                        try {
                            // The password is saved only after an OK response, so the next tap on
                            // this event can reuse it without asking.
                            PreferencesHelper.savePassword(getActivity(),eventSelector.getId(),password, PreferencesHelper.PasswordType.eventPassword);
                            Timber.d("EventData %s",response);
                            JSONObject eventData = new JSONObject(response);
                            // isNull is true both for a missing key and for JSON null, so either
                            // case falls back to 7; {"defaultGroup":3} gives 3.
                            int groupId = eventData.getJSONObject("data").isNull("defaultGroup") ? 7 : eventData.getJSONObject("data").getInt("defaultGroup");
                            // A missing or null group name becomes the empty string, which is then
                            // stored as the group name.
                            String groupName = eventData.getJSONObject("data").isNull("defaultGroupName") ?
                                    "" :
                                    eventData.getJSONObject("data").getString("defaultGroupName");

                            // Without modules the selector keeps the modules it was built with,
                            // and KEY_ALLOWED_MODULES is left as it was.
                            if (eventData.getJSONObject("data").isNull("modules")) {
                                Timber.e("EventData empty modules");
                            } else {
                                eventSelector.setModules(new Module(eventData.getJSONObject("data").getJSONObject("modules")));
                            }

                            eventSelector.setDefaultGroupId(groupId);

                            // Changes are collected on this editor and applied together further
                            // down, before MainActivity is told about the event.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.putLong(KEY_CHOSEN_EVENT_ID, eventSelector.getId());
                            // Group defaults are written only when no group was chosen; because a
                            // tap on a different event clears that flag, a newly chosen event
                            // always gets its default group.
                            if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(IntroFragment.KEY_GROUP_CHOSEN, false)) {
                                editor.putInt(KEY_CHOSEN_GROUP_ID, eventSelector.getDefaultGroupId());
                                editor.putString(SettingsFragment.KEY_GROUP_NAME, groupName);
                                editor.putBoolean(KEY_GROUP_CHOSEN,false);
                                // A separate editor applies the name at once unless it is the
                                // literal text "null"; the batched editor above still writes
                                // groupName in every case when it is applied.
                                if(!groupName.equals("null")) {
                                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
                                            putString(SettingsFragment.KEY_GROUP_NAME, groupName).
                                            apply();
                                }
                            }
                            if (!eventData.getJSONObject("data").isNull("modules")) {
                                editor.putString(KEY_ALLOWED_MODULES, eventData.getJSONObject("data").getJSONObject("modules").toString());
                            }

                            // apply updates the in-memory preferences immediately, so the
                            // MainActivity calls that follow read the new event id, group and
                            // modules.
                            editor.apply();
                            Timber.d("Update GCM");
                            ((MainActivity) getActivity()).updateGcmWhenEventSelected();
                            ((MainActivity) getActivity()).loadAllData(eventSelector, !isSet);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadingView.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                        }


                    } else {
                        // On a failed status, 401 and 404 are only logged here, while any other
                        // code shows a generic toast.
                        if(request.getResponseCode()==404 || request.getResponseCode()==401){
                            Timber.e("onMainFinish error 401/404");
                        }else{
                            Toast.makeText(getActivity(), "Server error", Toast.LENGTH_SHORT).show();
                        }
                    }

                }

            });

            // Errors with 401 or 404 are treated as a wrong or missing password: the user is told
            // and asked again for the same event, keeping its isSet value. The list is shown again
            // for every error.
            request.setOnErrorListener(new ApiRequest.onErrorListener() {
                @Override
                public void onError(ApiRequest request, String response) {
                    Timber.d("ErrorResponse %s",response);
                    if(request.getResponseCode()==404 || request.getResponseCode()==401){
                        Toast.makeText(getActivity(), R.string.wrong_password, Toast.LENGTH_LONG).show();
                        showPasswordDialog(eventSelector, isSet);
                    }
                    noInternet.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                }
            });
            request.setLogEnabled(true);
            request.execute();
        } else {
            noInternet.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for an event password; each entered password restarts the load, so a rejected one
     * reaches the error listener and opens this dialog again. Name input is not used for event
     * passwords.
     */
    private void showPasswordDialog(final EventSelector eventSelector, final boolean isSet) {
        final PasswordDialog passwordDialog = new PasswordDialog(getActivity())
                .setType(PasswordDialog.PasswordDialogType.event)
                .setCaption(getString(R.string.password_caption_event))
                .setListener(new PasswordDialog.PasswordListener() {
                    @Override
                    public void onNameSet(String name) {

                    }

                    @Override
                    public void onPasswordSet(String password) {
                        startLoadingAllDataForChosenEvent(eventSelector, isSet, password);
                    }

                    @Override
                    public void onPasswordWrong() {
                        Toast.makeText(getActivity(), R.string.wrong_password, Toast.LENGTH_LONG).show();
                    }
                });

        passwordDialog.show();
    }

    /**
     * Loads all events and groups the active ones by name into mDatas, then rebuilds the list.
     * Offline, when building the request throws, or when the answer fails or can't be read, only
     * the no-internet message is shown.
     */
    private void loadData() {
        // When the network is available, the list is hidden behind the loading overlay until the
        // answer arrives.
        if (((MainActivity) getActivity()).isNetworkAvailable()) {
            noInternet.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

            try {
                ApiRequest request = new ApiRequest("event", ApiRequest.ApiMethodType.GET);

                request.setFinishListener(new ApiRequest.OnRequestFinishListener() {

                    @Override
                    public void onMainFinish(ApiRequest request, String response) {
                        if (request.requestIsOK()) {
                            try {
                                JSONObject results = new JSONObject(response);
                                JSONArray events = results.getJSONArray("data");

                                // Names are grouped through List.contains and indexOf, which rely
                                // on EventSelectorWrapper.equals matching wrappers built from the
                                // same name.
                                List<EventSelectorWrapper> datas = new ArrayList<>();
                                JSONObject j;
                                // For events named "Expo" (id 1), "Fair" (id 2) and "Expo" (id 3),
                                // the result is "Expo" with ids 1 and 3, then "Fair" with id 2.
                                for (int i = 0; i < events.length(); i++) {
                                    j = events.getJSONObject(i);
                                    // Inactive events are skipped entirely. A missing "active",
                                    // "name", "id", "location" or date object throws
                                    // JSONException, and the whole list fails into the no-internet
                                    // message.
                                    if (j.getBoolean("active")) {
                                        EventSelectorWrapper wrapper = new EventSelectorWrapper(j.getString("name"));
                                        if (!datas.contains(wrapper)) {
                                            datas.add(wrapper);
                                        }
                                        int index = datas.indexOf(wrapper);
                                        // Optional fields that are missing or null default to ""
                                        // or false. The two dates are built from nested JSON
                                        // objects, and the modules start as null until an event
                                        // load fills them.
                                        EventSelector eventSelector = new EventSelector(j.getLong("id"), j.getString("location"), new TimeStamp(
                                                j.getJSONObject("dateFrom")), new TimeStamp(j.getJSONObject("dateTo")),
                                                j.isNull("photo") ? "" : j.getString("photo"),
                                                j.isNull("description") ? "" : j.getString("description"),
                                                j.isNull("password") ? false : j.getBoolean("password"),
                                                j.isNull("privateZonePassword") ? false : j.getBoolean("privateZonePassword"),
                                                j.isNull("privateZonePassword") ? false : j.getBoolean("privateZonePassword"),
                                                null
                                        );
                                        // Only a locked private zone is recorded; an unlocked one
                                        // writes nothing, so any earlier stored value stays.
                                        if(eventSelector.isPrivateZonePassword()){
                                            PreferencesHelper.savePrivateZoneLocked(getActivity(),eventSelector.getId(),eventSelector.isPrivateZonePassword());
                                        }

                                        datas.get(index).addEvent(eventSelector);
                                    }
                                }
                                // mDatas is replaced only after the whole array parsed, so a
                                // failed parse keeps the previous list data.
                                mDatas = datas;
                                loadingView.setVisibility(View.GONE);
                                noInternet.setVisibility(View.GONE);
                                scrollView.setVisibility(View.VISIBLE);
                                addDataToList();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                noInternet.setVisibility(View.VISIBLE);
                                loadingView.setVisibility(View.GONE);
                            }
                        } else {
                            noInternet.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onBackgroundFinish(ApiRequest request, String response) {

                    }

                });
                request.setLogEnabled(true);
                request.execute();
            } catch (Exception e) {


                noInternet.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }

        } else {
            noInternet.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }
    }


    /**
     * Rebuilds the list from mDatas, clearing old rows first so repeated loads don't add
     * duplicates. Each name gets a parent row whose children are that name's events, and tapping
     * the parent row toggles them.
     */
    private void addDataToList() {
        eventsList.removeAllViews();
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < mDatas.size(); i++) {
            // The inflater from this loop pass is also used for the child rows of the same group.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View convertView = inflater.inflate(R.layout.parent_event_selector, null);
            LinearLayout parentField = (LinearLayout) convertView.findViewById(R.id.parent_field);
            final View div = convertView.findViewById(R.id.parent_div);
            final TextView title = (TextView) convertView.findViewById(R.id.parent_event_selector_title);
            title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/head_regular.ttf"));
            final TextView localities = (TextView) convertView.findViewById(R.id.parent_event_selector_localities);
            final LinearLayout childs = (LinearLayout) convertView.findViewById(R.id.expand_field);
            parentField.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Expanding shows the localities line and the child rows, hides the divider
                    // and shows the collapse arrow; collapsing reverses all four.
                    if (childs.getVisibility() == View.GONE) {
                        title.setCompoundDrawablesWithIntrinsicBounds(null,
                                null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_expand_less_black_24dp), null);
                        localities.setVisibility(View.VISIBLE);
                        childs.setVisibility(View.VISIBLE);
                        div.setVisibility(View.GONE);
                    } else {
                        title.setCompoundDrawablesWithIntrinsicBounds(null,
                                null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_expand_more_black_24dp), null);
                        localities.setVisibility(View.GONE);
                        childs.setVisibility(View.GONE);
                        div.setVisibility(View.VISIBLE);
                    }
                }
            });
            title.setText(mDatas.get(i).getName());
            childs.removeAllViews();
            // Each child row shows the event location as its title and the from and to timestamps
            // as one formatted date range.
            for (int j = 0; j < mDatas.get(i).getEvents().size(); j++) {

                final EventSelector selector = mDatas.get(i).getEvents().get(j);
                // Inflating the view
                final View child = inflater.inflate(R.layout.child_event_selector, null);
                TextView titleChild = (TextView) child.findViewById(R.id.child_selector_title);
                TextView date = (TextView) child.findViewById(R.id.child_selector_date);
                titleChild.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/head_regular.ttf"));
                date.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_light.ttf"));
                titleChild.setText(selector.getLocation());
                date.setText(TimeStamp.getFormatedTimeStamps(selector.getTimeFrom(), selector.getTimeTo()));
                child.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // With no stored event the default -1 makes isSet false.
                        long eid = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getLong(KEY_CHOSEN_EVENT_ID, -1);
                        boolean isSet = false;
                        if (eid == selector.getId()) {
                            isSet = true;
                        } else {

                            isSet = false;
                            // Switching to another event clears the group-chosen flag, so that
                            // event's default group is written when its details load.
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
                                    putBoolean(KEY_GROUP_CHOSEN, false)
                                    .apply();
                        }
                        if(selector.isPassword()){
                            // Try a stored password first, otherwise ask the user for one
                            String storedPassword = PreferencesHelper.getPassword(getActivity(),selector.getId(), PreferencesHelper.PasswordType.eventPassword);
                            if(!TextUtils.isEmpty(storedPassword)){
                                Timber.i("Password was stored, try send to server");
                                startLoadingAllDataForChosenEvent(selector, isSet, storedPassword);
                            }else{
                                showPasswordDialog(selector, isSet);
                            }
                        }else{
                            // Events without a password load directly with no password header.
                            startLoadingAllDataForChosenEvent(selector, isSet, null);
                        }
                    }
                });
                childs.addView(child);
            }
            eventsList.addView(convertView);
        }
    }

    /**
     * Replaces this screen with the navigation screen once MainActivity reports that the download
     * has finished.
     */
    public void notifyDownloadFinished() {
        ((MainActivity) getActivity()).replaceFragment(new NavigationFragment(), false, true);
    }


}
