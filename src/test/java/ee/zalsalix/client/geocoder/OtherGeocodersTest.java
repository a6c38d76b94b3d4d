/*
 * Calls reverseGeocode on OpenstreetGeocoder and ArcGisGeocoder for a fixed point, and expects
 * null rather than an exception from each when its service cannot be reached.
 */
package ee.zalsalix.client.geocoder;

import static org.junit.Assert.assertNull;

import com.google.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtherGeocodersTest {

    @Test
    public void unreachableServiceGivesNoAddress() {
        LatLng casablanca = new LatLng(33.5731, -7.5898);
        assertNull(new OpenstreetGeocoder().reverseGeocode(casablanca, RuntimeEnvironment.getApplication()));
        assertNull(new ArcGisGeocoder().reverseGeocode(casablanca, RuntimeEnvironment.getApplication()));
    }
}
