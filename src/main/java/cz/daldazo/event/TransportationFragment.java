/*
 * Builds the transport information screen for the chosen event. It has four sections (car, train,
 * shuttle and parking), whose texts come from the local TextEntity table by slug. Each section
 * shows only when the allowed-modules JSON in preferences enables it and its text exists. The car
 * section also holds a MapView added in code. The map places a marker and camera from the stored
 * coordinate and zoom texts, and a tap on it opens an external map app through a geo URI.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.dao.Dao;

import cz.daldazo.event.entity.TextEntity;
import cz.daldazo.event.entity.excluded.Module;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TransportationFragment extends Fragment{

    private Dao<TextEntity, Long> textDao;
    /**
     * Created in onCreateView, so onResume, onPause and onDestroyView rely on onCreateView having
     * run first.
     */
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_transportation, container, false);

        String modules = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(IntroFragment.KEY_ALLOWED_MODULES, "");

        // When the stored modules text is not valid JSON, the parse throws and object stays null.
        // The default-constructed Module below then decides which sections may show.
        JSONObject object = null;
        try {
            object = new JSONObject(new JSONTokener(modules));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Module module = new Module();

        if (object != null) {
            module = new Module(object);
        }

        boolean isCarAllowed = module.isTransportationByCar();
        boolean isTrainAllowed = module.isTransportationByTrain();
        boolean isShuttleAllowed = module.isTransportationByShuttle();
        boolean isParkingAllowed = module.isTransportationParking();

        // Every text starts as null, and a slug with no matching row keeps it null. A section with
        // a null text is hidden below, and a null lat or lng means no marker.
        String car = null, train = null, shuttle = null, lat = null, lng = null, lvl = null, parking = null;
        // One try covers all seven queries. An exception on any query leaves that value and every
        // later one null, and the screen still builds.
        try {
            textDao = ((MainActivity)getActivity()).getDatabaseHelper().getTextDao();

            // queryForEq matches the slug column exactly; when several rows share a slug, only the
            // first row is used.
            List<TextEntity> entities = textDao.queryForEq("slug","transportation.byTrain.text");
            if(entities.size()>0)
                train = entities.get(0).getText();

            entities = textDao.queryForEq("slug","transportation.byShuttle.text");
            if(entities.size()>0)
                shuttle = entities.get(0).getText();

            entities = textDao.queryForEq("slug","transportation.byCar.text");
            if(entities.size()>0)
                car = entities.get(0).getText();

            entities = textDao.queryForEq("slug","transportation.byCar.map.gpsCoordinates.lat");
            if(entities.size()>0)
                lat = entities.get(0).getText();

            entities = textDao.queryForEq("slug","transportation.byCar.map.gpsCoordinates.lng");
            if(entities.size()>0)
                lng = entities.get(0).getText();

            entities = textDao.queryForEq("slug","transportation.byCar.map.zoomLevel");
            if(entities.size()>0)
                lvl = entities.get(0).getText();

            entities = textDao.queryForEq("slug","transportation.parking.text");
            if(entities.size()>0)
                parking = entities.get(0).getText();

        } catch (Exception e) {
            e.printStackTrace();
        }

        FrameLayout layout = (FrameLayout) view.findViewById(R.id.transportation_map);
        // Built in code and sized to fill the FrameLayout placeholder from the layout.
        mapView = new MapView(getActivity());
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A MapView created in code must get its lifecycle calls forwarded by hand; onCreate here,
        // onResume, onPause and onDestroy below.
        mapView.onCreate(null);
        layout.addView(mapView);

        final String finalLat = lat;
        final String finalLng = lng;
        final String finalLvl = lvl;

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                // Gestures and zoom buttons are off, so the map acts as a fixed preview, and a tap
                // goes to the click listener set below.
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);

                // Lat and lng must be numeric strings here; without them the map gets no marker.
                if (finalLat == null || finalLng == null) return;
                LatLng ltlng = new LatLng(Double.valueOf(finalLat), Double.valueOf(finalLng));
                CameraUpdate camera;
                // The zoom comes from the stored text. If that text is null or not a number,
                // parseFloat throws and level 16 is used. For example, "12.5" gives zoom 12.5,
                // while "far" gives 16.
                try{
                    camera = CameraUpdateFactory.newLatLngZoom(ltlng, Float.parseFloat(finalLvl));
                } catch (Exception e) {
                    camera = CameraUpdateFactory.newLatLngZoom(ltlng, 16);
                }

                googleMap.addMarker(new MarkerOptions().position(ltlng));
                googleMap.animateCamera(camera);

                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // Builds a geo URI for an external map app. With lat "50.1", lng "14.4"
                        // and zoom text "15", uriBegin is geo:50.1,14.4. The query
                        // "50.1,14.4(label)" is then percent-encoded by Uri.encode, so its comma,
                        // parentheses, spaces and accented letters survive, and &z=15 is appended.
                        String label = "Doprava vozem";
                        String uriBegin = "geo:" + finalLat + "," + finalLng;
                        String query = finalLat + "," + finalLng + "(" + label + ")";
                        String encodedQuery = Uri.encode(query);
                        String uriString = uriBegin + "?q=" + encodedQuery + "&z=" + finalLvl;
                        Uri uri = Uri.parse(uriString);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // createChooser makes the user pick the map app each time rather than
                        // using a default one.
                        startActivity(Intent.createChooser(intent,"Otevřít s..."));
                    }
                });
            }
        });

        TextView carView = (TextView) view.findViewById(R.id.txt8);
        TextView trainView = (TextView) view.findViewById(R.id.txt10);
        TextView shuttleView = (TextView) view.findViewById(R.id.txt12);
        TextView parkingView = (TextView) view.findViewById(R.id.txt14);

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.transportation_scroll);
        // Asks the ScrollView's parents not to intercept its touch events.
        scrollView.requestDisallowInterceptTouchEvent(true);

        // Each section needs both its module flag and its text. Otherwise its heading and body are
        // set to GONE. The car branch also hides the map, so it takes no space.
        if (isCarAllowed && car != null) {
            carView.setText(Html.fromHtml(car));
        } else {
            TextView carHeading = (TextView) view.findViewById(R.id.txt7);
            carHeading.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
            carView.setVisibility(View.GONE);
        }

        if (isTrainAllowed && train != null) {
            trainView.setText(Html.fromHtml(train));
        } else {
            TextView trainHeading = (TextView) view.findViewById(R.id.txt9);
            trainHeading.setVisibility(View.GONE);
            trainView.setVisibility(View.GONE);
        }

        if (isShuttleAllowed && shuttle != null) {
            shuttleView.setText(Html.fromHtml(shuttle));
        } else {
            TextView shuttleHeading = (TextView) view.findViewById(R.id.txt11);
            shuttleHeading.setVisibility(View.GONE);
            shuttleView.setVisibility(View.GONE);
        }

        if (isParkingAllowed && parking != null) {
            parkingView.setText(Html.fromHtml(parking));
        } else {
            TextView parkingHeading = (TextView) view.findViewById(R.id.txt13);
            parkingHeading.setVisibility(View.GONE);
            parkingView.setVisibility(View.GONE);
        }

        // Applied to all eight views, whether shown or hidden.
        setFontForTextViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mapView is set in onCreateView, which runs before onResume.
        mapView.onResume();
        ((MainActivity)getActivity()).setTitleOrLogo(0,"Doprava",true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Done in onDestroyView because the MapView belongs to the view being torn down. A new one
        // is made on the next onCreateView.
        mapView.onDestroy();
    }

    private void setFontForTextViews(View view) {
        TextView carHeading = (TextView) view.findViewById(R.id.txt7);
        TextView carText = (TextView) view.findViewById(R.id.txt8);
        TextView trainHeading = (TextView) view.findViewById(R.id.txt9);
        TextView trainText = (TextView) view.findViewById(R.id.txt10);
        TextView shuttleHeading = (TextView) view.findViewById(R.id.txt11);
        TextView shuttleText = (TextView) view.findViewById(R.id.txt12);
        TextView parkingHeading = (TextView) view.findViewById(R.id.txt13);
        TextView parkingText = (TextView) view.findViewById(R.id.txt14);

        Typeface headBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/head_bold.ttf");
        Typeface textLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_light.ttf");

        carHeading.setTypeface(headBold);
        carText.setTypeface(textLight);
        trainHeading.setTypeface(headBold);
        trainText.setTypeface(textLight);
        shuttleHeading.setTypeface(headBold);
        shuttleText.setTypeface(textLight);
        parkingHeading.setTypeface(headBold);
        parkingText.setTypeface(textLight);
    }
}
