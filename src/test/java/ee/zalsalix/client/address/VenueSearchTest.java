/*
 * Checks the venue list that the address search fills from the backend, which Backend.start()
 * brings up once for the class. It covers the nearby venues for the device's position, then a
 * typed name that narrows the list. Row text comes from each item's toString, so a row reads as
 * the name, a comma and the street address.
 */
package ee.zalsalix.client.address;

import static ee.zalsalix.client.TestSupport.deviceAt;
import static ee.zalsalix.client.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ee.zalsalix.client.DeviceGeocoder;
import ee.zalsalix.client.MapsActivity;
import ee.zalsalix.client.R;
import ee.zalsalix.client.TestSupport;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceGeocoder.class, TestSupport.WorkerFilter.class})
public class VenueSearchTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    // Collects every row's text so that membership can be checked without relying on the order of
    // the first results.
    private static List<String> shown(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i).toString());
        }
        return rows;
    }

    @Test
    public void busyVenuesNearbyAreListedAndATypedNameFindsOne() throws Exception {
        deviceAt(33.5965, -7.6150, "Place Ettenboul", "Casablanca");
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        maps.findViewById(R.id.address).performClick();
        Intent request = shadowOf(maps).getNextStartedActivityForResult().intent;
        AddressSearchActivity search = Robolectric.buildActivity(AddressSearchActivity.class, request).setup().get();
        ListView list = search.findViewById(R.id.address_list);

        // The nearby venues arrive off the main thread; the test waits until exactly three rows
        // are shown and checks them in any order.
        waitUntil(() -> list.getCount() == 3);
        assertTrue(shown(list).contains("Casa Port Station, Boulevard Houphouet Boigny"));
        assertTrue(shown(list).contains("Cafe de France, Place des Nations Unies"));
        assertTrue(shown(list).contains("Central Market, Boulevard Mohammed V"));

        ((EditText) search.findViewById(R.id.address_search_input)).setText("mall");
        // After typing "mall", the filter leaves one venue followed by the other-address row, so
        // the count settles at two.
        waitUntil(() -> list.getCount() == 2);
        assertEquals("Morocco Mall, Boulevard de la Corniche", shown(list).get(0));
        assertEquals(search.getString(R.string.other_address_item), shown(list).get(1));

        shadowOf(list).performItemClick(0);
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("Morocco Mall", result.getStringExtra("name"));
        // The picked venue's coordinates travel as double extras and are compared within 1e-9.
        assertEquals(33.5762, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-7.7063, result.getDoubleExtra("longitude", 0), 1e-9);
    }
}
