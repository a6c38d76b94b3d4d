/*
 * Chooses between the last known GPS fix and the last known network fix. It first compares their
 * age, then their accuracy, then whether they come from the same provider. It also converts a
 * Location to a map LatLng.
 */
package ee.zalsalix.client.util;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

public class LocationUtil {
    /**
     * Two minutes in milliseconds, 120000, the same unit as Location.getTime.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    public static Location getLastKnownLocation(LocationManager locationManager) {
        Location gpsLocation = null;
        Location networkLocation = null;

        // The provider is queried twice: the first call only tests for null, and the second
        // supplies the value that is stored.
        if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        return getBestLocation(gpsLocation, networkLocation);
    }

    /**
     * Returns whichever of the two locations is better, or null if neither is.
     */
    private static Location getBestLocation(Location locationA, Location locationB) {
        // A is kept only if it is better than B, and otherwise B is used only if it is better than
        // A. Two fixes with the same time and same accuracy are each "not better" than the other,
        // so the result is null.
        if (locationA == null || !isBetterLocation(locationA, locationB)) {
            if (locationB != null && isBetterLocation(locationB, locationA)) {
                locationA = locationB;
            } else {
                locationA = null;
            }
        }

        return locationA;
    }

    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // A new location is always better than no location
        if (currentBestLocation == null) {
            return true;
        }

        boolean isSignificantlyNewer;
        boolean isSignificantlyOlder;
        boolean isNewer;
        boolean isLessAccurate;
        boolean isMoreAccurate;
        boolean isSignificantlyLessAccurate;

        // For example, a fix three minutes newer gives a delta of 180000, above 120000, so it wins
        // whatever its accuracy.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        isSignificantlyNewer = timeDelta > TWO_MINUTES;
        isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius in metres, where smaller is better. Casting to int drops fractions,
        // so 10.5 against 10.0 gives 0, and neither fix counts as more or less accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        isLessAccurate = accuracyDelta > 0;
        isMoreAccurate = accuracyDelta < 0;
        isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Inside the two-minute window, a more accurate fix wins even when it is older. A newer
        // fix wins if it is not less accurate, or if it is at most 200 m worse and from the same
        // provider.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider, while a null and a non-null provider do
        // not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public static LatLng toLatLng(Location currentLocation) {
        return new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
    }

}
