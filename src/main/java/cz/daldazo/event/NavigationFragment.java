/*
 * Builds the home navigation screen: a header picture whose URL comes from the stored text table,
 * and seven tappable rows that each open a different section fragment through the hosting
 * MainActivity. Which rows are shown depends on a JSON object of allowed modules kept in default
 * shared preferences. That object is read when the view is built and read again after a content
 * refresh. On each resume the activity toolbar is reset to this screen's logo and buttons. One of
 * those buttons starts a full data load behind a blocking progress dialog, and hideDialogIfUpdated
 * closes that dialog and applies module visibility again.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import cz.daldazo.event.entity.TextEntity;
import cz.daldazo.event.entity.excluded.Module;
import cz.daldazo.event.layout.PictureLayout;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NavigationFragment extends Fragment {

    private Dao<TextEntity, Long> textsDao;
    private LinearLayout placeOfEvent;
    private LinearLayout program;
    /**
     * Created in onCreateView and shown by the refresh button. It is not cancelable, so the user
     * cannot dismiss it; in this class only hideDialogIfUpdated closes it.
     */
    private ProgressDialog dialog;
    private LinearLayout catering;
    private LinearLayout transportation;
    private LinearLayout accommodation;
    private LinearLayout contact;
    private LinearLayout settings;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);

        String imageUrl = null;

        try {
            // The DAO comes from the activity's database helper. The query returns every row whose
            // slug column equals the key, and only the first match is used.
            textsDao = ((MainActivity) getActivity()).getDatabaseHelper().getTextDao();
            // No text with this slug, or a SQLException, leaves imageUrl null, and null is then
            // passed to loadImage.
            List<TextEntity> texts = textsDao.queryForEq("slug", "index.picture");
            if (texts.size() > 0) imageUrl = texts.get(0).getText();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setMessage("Aktualizuje se obsah.");
        dialog.setIndeterminate(true);

        placeOfEvent = (LinearLayout) view.findViewById(R.id.placeOfEvent);
        // Each row replaces the current fragment with a new instance of its section. Every row
        // passes the same two true flags, so changing what those flags mean in MainActivity
        // affects all sections alike.
        placeOfEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).replaceFragment(new PlaceOfEventFragment(), true, true);
            }
        });
        program = (LinearLayout) view.findViewById(R.id.program);
        program.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).replaceFragment(new ProgramFragment(), true, true);
            }
        });
        catering = (LinearLayout) view.findViewById(R.id.catering);
        catering.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).replaceFragment(new CateringFragment(), true, true);
            }
        });
        transportation = (LinearLayout) view.findViewById(R.id.transportation);
        transportation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).replaceFragment(new TransportationFragment(), true, true);
            }
        });
        accommodation = (LinearLayout) view.findViewById(R.id.accommodation);
        accommodation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).replaceFragment(new AccommodationFragment(), true, true);
            }
        });
        contact = (LinearLayout) view.findViewById(R.id.contact);
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).replaceFragment(new ContactFragment(), true, true);
            }
        });
        settings = (LinearLayout) view.findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).replaceFragment(new SettingsFragment(), true, true);
            }
        });

        // This must run after all seven row fields are assigned, because it sets visibility on
        // each of them.
        manageModulesVisibility();

        // The navigation_image drawable is passed as the fallback alongside a URL that may be
        // null.
        PictureLayout image = (PictureLayout) view.findViewById(R.id.navigation_image);
        ((MainActivity)getActivity()).loadImage(image, imageUrl, R.drawable.navigation_image );


        setFontForTextViews(view);


        return view;
    }

    /**
     * The toolbar buttons are installed on every resume, not once. Returning from a section
     * restores this screen's icons, and the bubble icon picks up the current new-notification
     * flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateNotificationsIcon();
    }

    /**
     * With no saved value the default is the empty string, which JSONObject rejects with a
     * JSONException. In that case object stays null and the no-argument Module is used. Each of
     * the seven module flags maps to one row, set to GONE when false and VISIBLE when true.
     * Because both branches are set, a second call after a refresh can show again a row that was
     * hidden earlier.
     */
    private void manageModulesVisibility() {
       String jsonString = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(IntroFragment.KEY_ALLOWED_MODULES, "");
        JSONObject object = null;
        try {
            object= new JSONObject(new JSONTokener(jsonString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Module module = new Module();
        if(object != null){
            module=new Module(object);
        }
        if (!module.isSchedule()) {
            program.setVisibility(View.GONE);
        } else {
            program.setVisibility(View.VISIBLE);
        }
        if (!module.isLocation()) {
            placeOfEvent.setVisibility(View.GONE);
        } else {
            placeOfEvent.setVisibility(View.VISIBLE);
        }
        if (!module.isTransportation()) {
            transportation.setVisibility(View.GONE);
        } else {
            transportation.setVisibility(View.VISIBLE);
        }
        if (!module.isCatering()) {
            catering.setVisibility(View.GONE);
        } else {
            catering.setVisibility(View.VISIBLE);
        }
        if (!module.isAccommodation()) {
            accommodation.setVisibility(View.GONE);
        } else {
            accommodation.setVisibility(View.VISIBLE);
        }
        if (!module.isContact()) {
            contact.setVisibility(View.GONE);
        } else {
            contact.setVisibility(View.VISIBLE);
        }
        if (!module.isSettings()) {
            settings.setVisibility(View.GONE);
        } else {
            settings.setVisibility(View.VISIBLE);
        }

    }

    private void updateNotificationsIcon() {
        ((MainActivity) getActivity()).setTitleOrLogo(R.drawable.ic_logo, null, false);
        // The bubble icon is ic_buble_new while the activity reports new notifications and
        // ic_buble otherwise. Tapping it opens the notification list and clears the flag, so the
        // plain icon shows on the next resume.
        int bubbleIcon = ((MainActivity) getActivity()).isNewNotifications () ? R.drawable.ic_buble_new
                : R.drawable.ic_buble;
        ((MainActivity) getActivity()).setRightRightButton(
                bubbleIcon, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).replaceFragment(
                                new NotificationFragment(), true, true);
                        ((MainActivity) getActivity()).setNewNotifications(false);

                    }
                });

        ((MainActivity) getActivity()).setRightButton(
                R.drawable.ic_refresh, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The network is checked first. Without a connection only a Toast appears
                        // and the dialog is never opened, so it is not left showing for a load
                        // that never started.
                        if (((MainActivity) getActivity()).isNetworkAvailable()) {

                            ((MainActivity) getActivity()).loadAllData(null, false);
                            // Once shown, the non-cancelable dialog stays up until
                            // hideDialogIfUpdated is called.
                            dialog.show();
                        } else {
                            Toast.makeText(getActivity(), "Chyba. Zkontrolujte své internetové připojení.",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                });

        ((MainActivity) getActivity()).setLeftButton(R.drawable.home_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going home also needs the network. Unlike the section rows, IntroFragment is
                // opened with both flags false.
                if(((MainActivity) getActivity()).isNetworkAvailable() ){
                    ((MainActivity) getActivity()).replaceFragment(new IntroFragment(), false, false);
                }else{
                    Toast.makeText(getActivity(), "Chyba. Zkontrolujte své internetové připojení.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Gives the seven row labels txt1 to txt7 the regular font from assets. The layout must define
     * all seven ids, or the matching setTypeface call throws NullPointerException.
     */
    private void setFontForTextViews(View parentView) {

        TextView txt1 = (TextView) parentView.findViewById(R.id.txt1);
        TextView txt2 = (TextView) parentView.findViewById(R.id.txt2);
        TextView txt3 = (TextView) parentView.findViewById(R.id.txt3);
        TextView txt4 = (TextView) parentView.findViewById(R.id.txt4);
        TextView txt5 = (TextView) parentView.findViewById(R.id.txt5);
        TextView txt6 = (TextView) parentView.findViewById(R.id.txt6);
        TextView txt7 = (TextView) parentView.findViewById(R.id.txt7);

        Typeface regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_regular.ttf");

        txt1.setTypeface(regularFont);
        txt2.setTypeface(regularFont);
        txt3.setTypeface(regularFont);
        txt4.setTypeface(regularFont);
        txt5.setTypeface(regularFont);
        txt6.setTypeface(regularFont);
        txt7.setTypeface(regularFont);
    }

    /**
     * Does nothing unless the refresh dialog exists and is showing, so a call when no refresh was
     * started from this screen is ignored. Otherwise it closes the dialog, reads the allowed
     * modules again in case the refresh changed them, and shows a confirmation Toast.
     */
    public void hideDialogIfUpdated() {
        if(dialog!= null && dialog.isShowing()){
            dialog.cancel();
            manageModulesVisibility();
            Toast.makeText(getActivity(), "Obsah byl aktualizován.",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
