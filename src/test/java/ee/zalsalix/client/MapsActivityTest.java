package ee.zalsalix.client;

import static ee.zalsalix.client.TestSupport.deviceAt;
import static ee.zalsalix.client.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ee.zalsalix.client.request.TaxiRequestActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class MapsActivityTest {

    @Test
    public void foundAddressIsShownAndConfirmOpensTheOrderForm() throws Exception {
        deviceAt(33.5731, -7.5898, "line 0", "line 1");
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        TextView address = activity.findViewById(R.id.address);
        waitUntil(() -> address.getText().length() > 0);

        assertEquals("line 0, line 1", address.getText().toString());
        activity.findViewById(R.id.btnConfirmAddress).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaxiRequestActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("line 0, line 1", started.getStringExtra("startAddress"));
        assertEquals(33.5731, started.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-7.5898, started.getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void unknownPlaceShowsCouldNotFindAndKeepsConfirmDisabled() throws Exception {
        deviceAt(33.5731, -7.5898);
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        TextView address = activity.findViewById(R.id.address);
        waitUntil(() -> address.getText().length() > 0);

        assertEquals(activity.getString(R.string.could_not_find_address), address.getText().toString());
        assertFalse(activity.findViewById(R.id.btnConfirmAddress).isEnabled());
    }
}
