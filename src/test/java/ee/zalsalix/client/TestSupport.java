package ee.zalsalix.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Shared steps: waiting for the app's threads while the main looper runs, and the device's part.
 */
public class TestSupport {

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the ten-second limit. The looper idles before each check so
        // that results posted from other threads are delivered.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // One last check so that a failure reports the final state.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** The device knows its location and its geocoder answers these lines for it. */
    public static void deviceAt(double latitude, double longitude, String... addressLines) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        Context context = RuntimeEnvironment.getApplication();
        // Set before the activity is built, so its first lookup sees this location.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // No lines means the geocoder answers an empty list, that is, no address found.
        if (addressLines.length == 0) {
            DeviceGeocoder.answer();
        } else {
            Address address = new Address(Locale.US);
            // Line i goes to index i, so lines are joined in the order given.
            for (int i = 0; i < addressLines.length; i++) {
                address.setAddressLine(i, addressLines[i]);
            }
            DeviceGeocoder.answer(address);
        }
    }

    /**
     * Filters on a worker thread and publishes on the main looper, as the device does (Robolectric's
     * own Filter runs both on the caller's thread, where the app's blocking lookups would wait on
     * the main looper that delivers them).
     */
    @Implements(Filter.class)
    public static class WorkerFilter {
        @RealObject
        private Filter realFilter;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // The handler is bound to the main looper, so publishing runs there whichever thread
            // filter is called on.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                // performFiltering and publishResults are protected, which is why they are called
                // through reflection.
                Object results = ReflectionHelpers.callInstanceMethod(realFilter, "performFiltering",
                        ClassParameter.from(CharSequence.class, constraint));
                // The parameter type is given as Filter$FilterResults so that the protected
                // publishResults method resolves.
                mainHandler.post(() -> ReflectionHelpers.callInstanceMethod(realFilter, "publishResults",
                        ClassParameter.from(CharSequence.class, constraint),
                        ClassParameter.from(ReflectionHelpers.loadClass(Filter.class.getClassLoader(),
                                "android.widget.Filter$FilterResults"), results)));
            }).start();
        }
    }
}
