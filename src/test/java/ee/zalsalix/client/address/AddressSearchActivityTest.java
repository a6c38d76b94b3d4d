/*
 * Exercises the address search screen as opened from the main map screen, with the device geocoder
 * and the worker-thread Filter shadow installed so typed searches filter off the main looper.
 * Saved places are written straight into the last_location table. A picked row's result intent is
 * fed back to the main screen with receiveResult, and the custom-address dialog is driven through
 * enterOtherAddress. The tests check the newest saved places, a Google suggestion whose location
 * is not found, and an entered address carried into the order comment.
 */
package ee.zalsalix.client.address;

import static ee.zalsalix.client.TestSupport.deviceAt;
import static ee.zalsalix.client.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ee.zalsalix.client.DeviceGeocoder;
import ee.zalsalix.client.MapsActivity;
import ee.zalsalix.client.R;
import ee.zalsalix.client.TestSupport;
import ee.zalsalix.client.database.DatabaseHelper;
import ee.zalsalix.client.request.TaxiRequestActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceGeocoder.class, TestSupport.WorkerFilter.class})
public class AddressSearchActivityTest {

    // Inserts one last_location row with longitude fixed at -7.6; addedOn sets the listing order,
    // and insertOrThrow makes a failed insert fail the test.
    private static void saveLocation(SQLiteDatabase db, String name, String address, double latitude, long addedOn) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("address", address);
        values.put("latitude", latitude);
        values.put("longitude", -7.6);
        values.put("added_on", addedOn);
        db.insertOrThrow("last_location", null, values);
    }

    /** The main screen, and the address search it opens with code 17. */
    private static Object[] openSearchFromMainScreen() throws Exception {
        // The main screen must start the search for a result with request code 17, and the same
        // request intent is handed back later so that receiveResult matches that request.
        deviceAt(33.5731, -7.5898, "line 0", "line 1");
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        maps.findViewById(R.id.address).performClick();
        ShadowActivity.IntentForResult request = shadowOf(maps).getNextStartedActivityForResult();
        assertEquals(17, request.requestCode);
        AddressSearchActivity search = Robolectric.buildActivity(AddressSearchActivity.class, request.intent).setup().get();
        // Returned as main screen, search screen and request intent, in that order; callers cast
        // by index.
        return new Object[]{maps, search, request.intent};
    }

    @Test
    public void newestThreeSavedPlacesAreListedAndAPickedOneShowsOnTheMainScreen() throws Exception {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Rows go in out of added_on order, so the list shows sorting by added_on (4000, 3000,
        // 2000) rather than by insertion, and the 1000 row is the one left out.
        saveLocation(db, "Oldest", "Rue 1", 33.1, 1000);
        saveLocation(db, "Newest", "Rue 4", 33.4, 4000);
        saveLocation(db, "Second", "Rue 3", 33.3, 3000);
        saveLocation(db, "Third", "Rue 2", 33.2, 2000);
        db.close();

        Object[] screens = openSearchFromMainScreen();
        MapsActivity maps = (MapsActivity) screens[0];
        AddressSearchActivity search = (AddressSearchActivity) screens[1];
        ListView list = search.findViewById(R.id.address_list);
        assertEquals("Newest, Rue 4", list.getItemAtPosition(0).toString());
        assertEquals("Second, Rue 3", list.getItemAtPosition(1).toString());
        assertEquals("Third, Rue 2", list.getItemAtPosition(2).toString());
        // The list may have more rows after these three, but a fourth row must not be another
        // saved place.
        assertFalse(list.getCount() > 3 && list.getItemAtPosition(3) instanceof PreviousAddress);

        shadowOf(list).performItemClick(0);
        // Clicking a saved place closes the search at once, with its name, address and coordinates
        // as extras.
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("Newest", result.getStringExtra("name"));
        assertEquals("Rue 4", result.getStringExtra("address"));
        assertEquals(33.4, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-7.6, result.getDoubleExtra("longitude", 0), 1e-9);

        shadowOf(maps).receiveResult((Intent) screens[2], Activity.RESULT_OK, result);
        // The main screen then shows the venue name and the street address in two separate fields.
        assertEquals("Newest", ((TextView) maps.findViewById(R.id.fsObject)).getText().toString());
        assertEquals("Rue 4", ((TextView) maps.findViewById(R.id.fsAddress)).getText().toString());
    }

    @Test
    public void acceptedGoogleSuggestionWhoseLocationCannotBeFoundKeepsTheSearchOpen() throws Exception {
        AddressSearchActivity search = (AddressSearchActivity) openSearchFromMainScreen()[1];
        ListView list = search.findViewById(R.id.address_list);
        AddressAutoCompleteAdapter adapter = (AddressAutoCompleteAdapter) list.getAdapter();
        // A Google suggestion built from two terms is appended at the end of the adapter, so
        // clicking the last row selects it and should reveal the accept button.
        adapter.add(new GoogleAddress().addTerm("Casablanca").addTerm("Rue 7"));
        adapter.notifyDataSetChanged();
        shadowOf(list).performItemClick(list.getCount() - 1);
        View accept = search.findViewById(R.id.btn_accept_address);
        assertEquals(View.VISIBLE, accept.getVisibility());

        accept.performClick();
        // The location lookup runs off the main thread, so the test waits until the latest toast
        // is the could-not-find text; the search must stay open.
        waitUntil(() -> search.getString(R.string.could_not_find_address).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(search.isFinishing());
    }

    /** Types a search, picks "other address" and fills the dialog; returns the search's result. */
    public static Intent enterOtherAddress(AddressSearchActivity search, String city, String address) throws Exception {
        ((EditText) search.findViewById(R.id.address_search_input)).setText("Casa");
        ListView list = search.findViewById(R.id.address_list);
        // Typing starts filtering on a worker thread, and the custom-address row is the list's
        // last row once the results are published.
        waitUntil(() -> list.getCount() > 0 && list.getItemAtPosition(list.getCount() - 1) instanceof CustomAddress);
        shadowOf(list).performItemClick(list.getCount() - 1);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.city)).setText(city);
        ((EditText) dialog.findViewById(R.id.address)).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the dialog's click handling finishes before the test checks
        // that the search closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.isFinishing());
        return shadowOf(search).getResultIntent();
    }

    @Test
    public void otherAddressBecomesTheStartOfTheOrderComment() throws Exception {
        Object[] screens = openSearchFromMainScreen();
        MapsActivity maps = (MapsActivity) screens[0];
        Intent result = enterOtherAddress((AddressSearchActivity) screens[1], "Rabat", "Avenue Hassan II 5");
        assertTrue(result.getSerializableExtra("customAddress") instanceof CustomAddress);

        shadowOf(maps).receiveResult((Intent) screens[2], Activity.RESULT_OK, result);
        Intent form = shadowOf(maps).getNextStartedActivity();
        assertEquals(TaxiRequestActivity.class.getName(), form.getComponent().getClassName());
        TaxiRequestActivity order = Robolectric.buildActivity(TaxiRequestActivity.class, form).setup().get();
        // The form's comment starts with "A: ", followed by the city and the address joined by a
        // comma and space.
        assertEquals("A: Rabat, Avenue Hassan II 5", ((EditText) order.findViewById(R.id.comment)).getText().toString());
    }
}
