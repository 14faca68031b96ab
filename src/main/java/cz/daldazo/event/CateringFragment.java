/*
 * Shows the catering list: a header row with an HTML description followed by one row per catering
 * event, all read from the local database when the view is created. The adapter reports one more
 * row than there are events, so list position n maps to foodEvents index n − 1 in getView, getItem
 * and the click listener alike. Tapping an event row hands that event to the activity's detail
 * navigation, and onResume sets the toolbar title. The allowed-modules JSON kept in default shared
 * preferences is also parsed into a Module.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import cz.daldazo.event.entity.CateringEvent;
import cz.daldazo.event.entity.TextEntity;
import cz.daldazo.event.entity.excluded.Module;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import timber.log.Timber;

public class CateringFragment extends Fragment {

    /**
     * Starts empty so that if the database query fails the adapter still reports just the header
     * row.
     */
    private List<CateringEvent> foodEvents = new ArrayList<>();
    private Dao<CateringEvent, Long> cateringDao = null;
    private Dao<TextEntity, Long> textDao = null;
    private String cateringDescription = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_catering, container, false);
        try {
            this.cateringDao = ((MainActivity) getActivity()).getDatabaseHelper().getCateringDao();
            this.textDao = ((MainActivity) getActivity()).getDatabaseHelper().getTextDao();

            List<TextEntity> textEntities = this.textDao.queryForEq("slug", "catering.text");
            if (textEntities.size() > 0) cateringDescription = textEntities.get(0).getText();

            // Replaces the initial empty list; rows keep the order the DAO returns them in.
            foodEvents = cateringDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        //Parsing the modules the user has access to
        String modulesString = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                IntroFragment.KEY_ALLOWED_MODULES, "");
        JSONObject modulesJSONObject = null;
        try {
            // A malformed preference value throws JSONException here, leaving the object null.
            modulesJSONObject = new JSONObject(new JSONTokener(modulesString));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Module module = new Module();
        // Without a parsed object the default-constructed Module is kept.
        if (modulesJSONObject != null) module = new Module(modulesJSONObject);

        ListView foodEventsList = ((ListView) v.findViewById(R.id.catering_list_view));
        foodEventsList.setDivider(null);
        foodEventsList.setDividerHeight(0);
        foodEventsList.setAdapter(new FoodEventAdapter(getActivity()));
        foodEventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Timber.d("Food event clicked");
                // Position 0 is the description header, so clicks there are ignored; for example
                // position 3 opens foodEvents.get(2).
                if ((position - 1) >= 0) {
                    Timber.d("Inside if");
                    ((MainActivity)getActivity()).goToFoodEventDetail(foodEvents.get(position - 1));
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitleOrLogo(0, "Catering", true);
    }

    private class FoodEventAdapter extends BaseAdapter {

        private Context context;
        private Typeface normal;

        public FoodEventAdapter(Context context) {
            this.context = context;
            this.normal = Typeface.createFromAsset(context.getAssets(), "fonts/text_regular.ttf");
        }

        @Override
        public int getCount() {
            // One extra row for the header at position 0; with no events the list shows only the
            // header.
            return foodEvents.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The header has no backing item, so position 0 yields null.
            return position == 0 ? null : foodEvents.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener works from position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v;
            if (position == 0) {
                v = inflater.inflate(R.layout.catering_list_zero, parent, false);
                TextView cateringPrimaryText = (TextView) v.findViewById(R.id.catering_primary_text);
                Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_light.ttf");
                cateringPrimaryText.setTypeface(light);
                // When the description is null or empty the header text view is hidden, leaving
                // only the rest of the header layout.
                if (cateringDescription != null && !cateringDescription.equals("")) {
                    cateringPrimaryText.setText(Html.fromHtml(cateringDescription));
                }
                else {
                    cateringPrimaryText.setVisibility(View.GONE);
                }
            }
            else {
                v = inflater.inflate(R.layout.catering_list_item, parent, false);
                TextView itemText = (TextView) v.findViewById(R.id.catering_list_item_text);
                itemText.setTypeface(normal);
                // Event rows show only the name, indexed one below the list position because of
                // the header.
                itemText.setText(foodEvents.get(position - 1).getName());
            }
            return v;
        }
    }

}
