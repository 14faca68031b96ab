/*
 * Shows the event venue: a picture, an address rendered from HTML, a button that opens the stored
 * coordinates in any app handling a geo URI, and a button to a map-image screen. Every value is
 * read by slug from the text table when the view is built. The first four slugs are read without a
 * size check, while the two map-button slugs are optional.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import cz.daldazo.event.entity.TextEntity;
import cz.daldazo.event.layout.PictureLayout;

import java.sql.SQLException;
import java.util.List;

public class PlaceOfEventFragment extends Fragment {

    private Dao<TextEntity, Long> textsDao = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_place_of_event, container, false);

        String imageUrl = null;
        String street = null;
        String gpsLatitude = null;
        String gpsLongitude = null;
        String planOfActionText = null;
        String planOfActionImage = null;

        // The picture, address and both coordinates use get(0) without a size check, so each slug
        // needs a row. A SQLException stops the reads that follow and leaves those values null.
        try {
            textsDao = ((MainActivity) getActivity()).getDatabaseHelper().getTextDao();
            List<TextEntity> texts = textsDao.queryForEq("slug", "locality.picture");
            imageUrl = texts.get(0).getText();
            List<TextEntity> textsStreet = textsDao.queryForEq("slug", "locality.text");
            street = textsStreet.get(0).getText();
            List<TextEntity> gpsLatitudeText = textsDao.queryForEq("slug", "locality.gpsCoordinates.lat");
            gpsLatitude = gpsLatitudeText.get(0).getText();
            List<TextEntity> gpsLongitudeText = textsDao.queryForEq("slug", "locality.gpsCoordinates.lng");
            gpsLongitude = gpsLongitudeText.get(0).getText();
            List<TextEntity> planOfActionTexts = textsDao.queryForEq("slug", "locality.map.buttonText");
            if(planOfActionTexts.size()>0)planOfActionText = planOfActionTexts.get(0).getText();
            List<TextEntity> planOfActionImages = textsDao.queryForEq("slug", "locality.map.image");
            if(planOfActionImages.size()>0)planOfActionImage = planOfActionImages.get(0).getText();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        PictureLayout placeOfEventImage = (PictureLayout) view.findViewById(R.id.place_of_event_image);
        Typeface regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_regular.ttf");

        ((MainActivity) getActivity()).loadImage(placeOfEventImage, imageUrl, R.drawable.navigation_image);


        TextView placeOfEventStreet = (TextView) view.findViewById(R.id.place_of_event_street);
        placeOfEventStreet.setTypeface(regular);
        // The stored address is parsed as HTML, so markup in it is rendered rather than shown as
        // text.
        placeOfEventStreet.setText(Html.fromHtml(street));

        LinearLayout openMap = (LinearLayout) view.findViewById(R.id.open_map);

        // Copied into final locals so the anonymous listener can capture them.
        final String finalLatitude = gpsLatitude;
        final String finalLongitude = gpsLongitude;
        openMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String where = "Místo konání";
                String geoUri = "geo:" + finalLatitude + "," + finalLongitude;
                String locationLabel = finalLatitude + "," + finalLongitude + "(" + where + ")";
                String encodedLocationLabel = Uri.encode(locationLabel);
                // For coordinates A and B this builds geo:A,B?q=<encoded "A,B(label)">&z=16.
                // Uri.encode escapes the comma, the spaces and the accented letters of the label,
                // but leaves the parentheses as they are.
                String uriBegin = geoUri + "?q=" + encodedLocationLabel + "&z=16";
                Uri result = Uri.parse(uriBegin);
                Intent intent = new Intent(Intent.ACTION_VIEW, result);
                // The chooser asks the user to pick a maps app on every tap instead of reusing a
                // default.
                startActivity(Intent.createChooser(intent, "Otevřít s..."));
            }
        });

        // Hidden when neither a button text nor a map image is available
        TextView planOfAction = (TextView) view.findViewById(R.id.plan_of_action);
        planOfAction.setTypeface(regular);
        // The button shows if either value exists. With an image but no button text, the layout's
        // own label stays.
        if(planOfActionText == null && planOfActionImage == null)planOfAction.setVisibility(View.GONE);
        if(planOfActionText != null)planOfAction.setText(planOfActionText);
        planOfAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).replaceFragment(new ImageFragment(), true, true);
            }
        });

        return view;
    }

    /**
     * The title is set on every resume, so it is restored when returning from the map app or the
     * image screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitleOrLogo(0, "Místo konání", true);
    }
}
