/*
 * Shows contact details read by slug from the local database and wires two buttons: one opens an
 * email chooser addressed to the stored address, the other opens the dialer with the stored
 * number. A missing value is shown as blank text and leaves its button with no action. onResume
 * sets the toolbar title.
 */
package cz.daldazo.event;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import cz.daldazo.event.entity.TextEntity;

public class ContactFragment extends Fragment {

    private Dao<TextEntity, Long> textDao = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact, container, false);

        String mail = null, phone = null;

        try {
            this.textDao = ((MainActivity)getActivity()).getDatabaseHelper().getTextDao();

            // get(0) on an empty result throws, which the broad catch absorbs; because the email
            // is queried first, a failure there also leaves the phone null.
            mail = textDao.queryForEq("slug", "contact.email").get(0).getText();
            phone = textDao.queryForEq("slug", "contact.phoneNumber").get(0).getText();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Final copies let the anonymous click listeners capture the values.
        final String finalMail = mail;
        final String finalPhone = phone;

        Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_light.ttf");
        Typeface normal = Typeface.createFromAsset(getActivity().getAssets(), "fonts/text_regular.ttf");

        TextView contactName = (TextView)v.findViewById(R.id.contact_name);
        contactName.setTypeface(normal);

        TextView contactPhone = (TextView)v.findViewById(R.id.contact_phone);
        contactPhone.setTypeface(light);
        contactPhone.setText(phone != null ? phone : "");

        TextView contactMail = (TextView)v.findViewById(R.id.contact_mail);
        contactMail.setTypeface(light);
        contactMail.setText(mail != null ? mail : "");

        TextView sendMessageButton = (TextView)v.findViewById(R.id.contact_send_mail_button);
        TextView contactButton = (TextView)v.findViewById(R.id.contact_call_button);

        sendMessageButton.setTypeface(normal);
        contactButton.setTypeface(normal);

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalMail != null) {
                    // ACTION_SENDTO with a bare mailto: URI targets mail apps, and the recipient
                    // is passed in EXTRA_EMAIL as a one-element array.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ finalMail });
                    try {
                        startActivity(Intent.createChooser(intent, "Poslat email..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(),  "Pro poslání e-mailu nastavte svého poštovního klienta.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalPhone != null) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // Spaces are stripped before building the URI, so "123 456 789" becomes
                    // tel:123456789; ACTION_DIAL only prefills the dialer and does not place the
                    // call.
                    callIntent.setData(Uri.parse("tel:" + finalPhone.replaceAll(" ", "")));
                    try {
                        startActivity(Intent.createChooser(callIntent, "Zavolat..."));
                    } catch (ActivityNotFoundException ex) {
                        // Same handling as the mail button when no app can take the dial intent.
                        Toast.makeText(getActivity(),  "Zařízení neobsahuje žádne call klienty", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitleOrLogo(0, "Kontakt", true);
    }

}
