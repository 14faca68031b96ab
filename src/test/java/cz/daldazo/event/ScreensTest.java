/*
 * Checks the venue, transport, accommodation and contact screens of the Praha event: each test
 * opens the tile, compares the shown texts with the server's data and checks the intent a button
 * sends, read back through chosenIntent; text reads a TextView by id.
 */
package cz.daldazo.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import org.junit.Test;

/**
 * Jobs 5, 10, 11 and 12: venue, transport, accommodation and contact.
 */
public class ScreensTest extends AppFixture {

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void venueShowsTheAddressOpensTheMapAndThePlan() {
        openEvent("Praha", null);
        openTile("Místo konání", PlaceOfEventFragment.class);
        assertEquals("Kongresové centrum\nPraha", text(R.id.place_of_event_street));
        final View picture = activity.findViewById(R.id.place_of_event_image);
        // The picture loads asynchronously, so the test polls until a background is set.
        waitFor(() -> picture.getBackground() != null);

        click(activity.findViewById(R.id.open_map));
        // A geo URI with the coordinates, a percent-encoded label and zoom 16.
        assertEquals("geo:50.0615,14.4295?q=50.0615%2C14.4295(M%C3%ADsto%20kon%C3%A1n%C3%AD)&z=16", chosenIntent().getDataString());

        assertEquals("Plán areálu", text(R.id.plan_of_action));
        click(activity.findViewById(R.id.plan_of_action));
        waitForScreen(ImageFragment.class);
        assertEquals("Plán areálu kongresového centra", text(R.id.detail_name));
        final ImageView plan = (ImageView) activity.findViewById(R.id.detail_image2);
        // Polls until the plan's image view has switched to the MATRIX scale type.
        waitFor(() -> plan.getScaleType() == ImageView.ScaleType.MATRIX);
    }

    @Test
    public void transportShowsSectionsAndTheMapOpensTheGeoIntent() {
        openEvent("Praha", null);
        openTile("Doprava", TransportationFragment.class);
        assertEquals("Příjezd po dálnici D1, exit 2.", text(R.id.txt8));
        assertEquals("Parkoviště P1 je zdarma.", text(R.id.txt14));

        // The MapView is the first child of the map container; idling lets the map get ready
        // before its fields are read.
        MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.transportation_map)).getChildAt(0);
        idle();
        assertEquals(50.0615, map.map.markers.get(0).getPosition().latitude, 0);
        assertEquals(15f, map.map.camera.zoom, 0);
        // The marker sits on the venue's latitude, the camera zoom is 15 and gestures are off.
        assertFalse(map.map.uiSettings.gesturesEnabled);
        click(map);
        // The same coordinates as the venue, with its own label and zoom 15.
        assertEquals("geo:50.0615,14.4295?q=50.0615%2C14.4295(Doprava%20vozem)&z=15", chosenIntent().getDataString());
    }

    @Test
    public void accommodationShowsTheHotelAndOpensItsLink() {
        openEvent("Praha", null);
        openTile("Ubytování", AccommodationFragment.class);
        assertEquals("Hotel Praha\nUbytování je zajištěno pro všechny hosty.", text(R.id.accommodation_hotel_name));
        final View picture = activity.findViewById(R.id.accommodation_hotel_image);
        waitFor(() -> picture.getBackground() != null);

        click(activity.findViewById(R.id.accommodation_hotel_url));
        Intent link = chosenIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The hotel link opens as an ACTION_VIEW with the URL as data.
        assertEquals("https://www.example.com/hotel-praha", link.getDataString());
    }

    @Test
    public void contactShowsMailAndPhoneAndOpensMailAndDialler() {
        openEvent("Praha", null);
        openTile("Kontakt", ContactFragment.class);
        assertEquals("info@example.com", text(R.id.contact_mail));
        assertEquals("+420 123 456 789", text(R.id.contact_phone));

        click(activity.findViewById(R.id.contact_send_mail_button));
        Intent mail = chosenIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail intent carries the address in EXTRA_EMAIL as a one-element array.
        assertArrayEquals(new String[]{"info@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(activity.findViewById(R.id.contact_call_button));
        Intent dial = chosenIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialler gets the number without the spaces shown on screen.
        assertEquals("tel:+420123456789", dial.getDataString());
    }
}
