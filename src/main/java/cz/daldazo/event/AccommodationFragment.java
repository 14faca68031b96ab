/*
 * Builds the accommodation screen from three text records looked up by slug in the local database:
 * a picture URL, an HTML description and a hotel web address. Each value stays null when its query
 * returns no rows or throws SQLException, and the view is filled with whatever was found. The
 * hotel link row opens a browser chooser only when a usable address exists, and onResume sets the
 * toolbar title.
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

public class AccommodationFragment extends Fragment {

    private Dao<TextEntity, Long> textsDao;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_accommodation, container, false);

        String imageUrl = null,
               info = null,
               hotelUrl = null;
        List<TextEntity> entityList = null;
        try {
            // The DAO comes from the hosting activity, so this fragment must be attached to a
            // MainActivity; for each slug only the first returned row is used.
            this.textsDao = ((MainActivity) getActivity()).getDatabaseHelper().getTextDao();

            entityList = this.textsDao.queryForEq("slug", "accomodation.picture");
            if (entityList.size() > 0) imageUrl = entityList.get(0).getText();

            entityList = this.textsDao.queryForEq("slug", "accomodation.text");
            if (entityList.size() > 0) info = entityList.get(0).getText();

            entityList = this.textsDao.queryForEq("slug", "accomodation.hotelURL");
            if (entityList.size() > 0) hotelUrl = entityList.get(0).getText();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Copied into a final local so the anonymous click listener below can capture it.
        final String finalHotelUrl = hotelUrl;

        final Typeface bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_regular.ttf" );

        PictureLayout hotelImage = (PictureLayout) v.findViewById(R.id.accommodation_hotel_image);
        ((MainActivity) getActivity()).loadImage(hotelImage, imageUrl, R.drawable.navigation_image);

        TextView hotelName = (TextView) v.findViewById(R.id.accommodation_hotel_name);
        // The description is stored as HTML markup and rendered through Html.fromHtml; with no
        // record the layout's own text is left in place.
        if (info != null) hotelName.setText(Html.fromHtml(info));

        // The typeface loaded above is the regular font file, applied here to the hotel name.
        hotelName.setTypeface(bold);

        LinearLayout hotelLink = (LinearLayout) v.findViewById(R.id.accommodation_hotel_url);
        // Empty strings and the literal text "null" count as missing, so in those cases no
        // listener is attached and tapping the row does nothing.
        if (hotelUrl != null && !hotelUrl.equals("") && !hotelUrl.equals("null")) {
            hotelLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalHotelUrl));
                    startActivity(Intent.createChooser(browserIntent, "Otevřít pomocí..."));
                }
            });
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitleOrLogo(0, "Ubytování", true);
    }
}
