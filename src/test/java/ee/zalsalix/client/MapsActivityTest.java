/*
 * Drives the main map screen under Robolectric, with the device's location and geocoder set by
 * TestSupport.deviceAt before each activity is built. The tests cover the address found for the
 * position, the confirm button that opens the order form, an empty geocoder answer, GPS turned
 * off, the camera following location updates, and a device lacking Google Play services. The
 * address lookup finishes off the main thread, so the tests poll with waitUntil, which idles the
 * main looper between checks.
 */
package ee.zalsalix.client;

import static ee.zalsalix.client.TestSupport.deviceAt;
import static ee.zalsalix.client.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import ee.zalsalix.client.request.TaxiRequestActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class MapsActivityTest {

    @Test
    public void foundAddressIsShownAndConfirmOpensTheOrderForm() throws Exception {
        // The geocoder's two lines are expected joined with a comma and space in the address bar.
        deviceAt(33.5731, -7.5898, "line 0", "line 1");
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        TextView address = activity.findViewById(R.id.address);
        // The bar stays empty until the lookup result is posted back to the main looper, so the
        // assertions wait for any text.
        waitUntil(() -> address.getText().length() > 0);

        assertEquals("line 0, line 1", address.getText().toString());
        activity.findViewById(R.id.btnConfirmAddress).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaxiRequestActivity.class.getName(), started.getComponent().getClassName());
        // The order form gets the shown text and the device's coordinates, compared within 1e-9
        // since they travel as doubles.
        assertEquals("line 0, line 1", started.getStringExtra("startAddress"));
        assertEquals(33.5731, started.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-7.5898, started.getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void unknownPlaceShowsCouldNotFindAndKeepsConfirmDisabled() throws Exception {
        // With no address lines, the device geocoder answers an empty list.
        deviceAt(33.5731, -7.5898);
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        TextView address = activity.findViewById(R.id.address);
        waitUntil(() -> address.getText().length() > 0);

        assertEquals(activity.getString(R.string.could_not_find_address), address.getText().toString());
        assertFalse(activity.findViewById(R.id.btnConfirmAddress).isEnabled());
    }

    @Test
    public void gpsOffOffersTheLocationSettings() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is switched off, and before the activity is built, so the dialog
        // is already there right after setup.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gps_is_off), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so any work the click queued runs before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void locationUpdateMovesTheMapUnlessTheUserMovedIt() throws Exception {
        deviceAt(33.5731, -7.5898, "line 0", "line 1");
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        GoogleMap map = ((SupportMapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // A fix 0.0004 degrees north of the start must pull the camera target to it.
        shadowOf(locationManager).simulateLocation(at(33.5735));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(33.5735, map.getCameraPosition().target.latitude, 1e-9);

        // Moving the camera by hand to 33.60 makes it the user's view, so the next fix at 33.5740
        // must leave the target at 33.60.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(33.60, -7.60), 18));
        shadowOf(locationManager).simulateLocation(at(33.5740));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(33.60, map.getCameraPosition().target.latitude, 1e-9);
    }

    /** A device without Google Play services (the device's part). */
    @Implements(GooglePlayServicesUtil.class)
    public static class MissingPlayServices {
        /**
         * Answers 1 to every availability check, a value the test below expects to raise the Play
         * services error dialog.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return 1;
        }
    }

    @Test
    @Config(shadows = MissingPlayServices.class)
    public void missingPlayServicesShowsTheirErrorAndTheScreenStaysUp() {
        deviceAt(33.5731, -7.5898, "line 0", "line 1");
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // After this, a later fix and a tap on the address bar must start no activity, and the
        // screen must not finish.
        shadowOf(locationManager).simulateLocation(at(33.5735));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.address).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /**
     * Builds a fresh GPS fix at the given latitude on the test's fixed longitude, stamped with the
     * current time.
     */
    private static Location at(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-7.5898);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
