/*
 * Checks the price the order form shows once a destination is chosen, using prices the Backend
 * server computes, and the message the form shows when the server declines to price a trip.
 */
package ee.zalsalix.client.request;

import static ee.zalsalix.client.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ee.zalsalix.client.R;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class PriceCalculationTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * Builds the result a destination search would hand back, with a name and coordinates but no
     * address.
     */
    private static Intent destination(String name, double latitude, double longitude) {
        return new Intent().putExtra("name", name).putExtra("latitude", latitude).putExtra("longitude", longitude);
    }

    @Test
    public void destinationAndClassArePriced() throws Exception {
        TaxiRequestActivity form = TaxiRequestActivityTest.openOrderForm();
        TextView price = form.findViewById(R.id.price);
        // The price row stays hidden until a destination has been priced.
        assertEquals(View.GONE, form.findViewById(R.id.layout_price).getVisibility());

        // About 10.8 km in a straight line from the start: Economy 7 + 2.5/km, Comfort 10 + 3.5/km
        TaxiRequestActivityTest.chooseDestination(form, destination("Morocco Mall", 33.5762, -7.7063));
        // Pricing answers asynchronously, so the test waits for any text before reading it.
        waitUntil(() -> price.getText().length() > 0);
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_price).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_price_separator).getVisibility());
        // Economy at about 10.8 km: 7 + 2.5 × 10.8 = 34.0.
        assertEquals("34.0", price.getText().toString());

        form.findViewById(R.id.car_class).performClick();
        // Item 1 is Comfort. Picking it reprices the trip at roughly 10 + 3.5 × 10.8, and the
        // exact figure follows the unrounded distance.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> !price.getText().toString().equals("34.0"));
        assertEquals("47.79", price.getText().toString());
    }

    @Test
    public void refusedCalculationSaysSo() throws Exception {
        TaxiRequestActivity form = TaxiRequestActivityTest.openOrderForm();
        TextView price = form.findViewById(R.id.price);
        // The server declines to price this destination, so the field holds the
        // unable_to_calculate_price text instead of a number.
        TaxiRequestActivityTest.chooseDestination(form, destination("Marrakech", 31.6295, -7.9811));
        waitUntil(() -> price.getText().length() > 0);
        assertEquals(form.getString(R.string.unable_to_calculate_price), price.getText().toString());
    }
}
