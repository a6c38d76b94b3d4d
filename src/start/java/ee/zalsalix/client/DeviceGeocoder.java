package ee.zalsalix.client;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The device's geocoder for the start and the tests: one answer for every Geocoder instance, as
 * the app makes a new one on each lookup. The device's part, not the app's.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    /**
     * Volatile because the app's lookup thread reads this list while the test thread sets it. An
     * empty list means no address was found.
     */
    private static volatile List<Address> answer = Collections.emptyList();

    public static void answer(Address... addresses) {
        answer = Arrays.asList(addresses);
    }

    @Implementation
    protected static boolean isPresent() {
        // Reports a geocoder as present so the app goes on to the lookup.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Coordinates and maxResults are ignored; every call gets the same list.
        return answer;
    }
}
