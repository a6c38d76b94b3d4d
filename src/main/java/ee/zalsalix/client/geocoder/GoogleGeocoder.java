/*
 * Reverse geocodes with the platform Geocoder when the device has one. It switches to the Google
 * Geocoding web API when that Geocoder is absent or throws IOException. Both paths block and give
 * null when nothing is found.
 */
package ee.zalsalix.client.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;

import ee.zalsalix.client.R;

import java.io.IOException;
import java.util.List;

public class GoogleGeocoder implements ReverseGeocoder {

    @Override
    public String reverseGeocode(LatLng location, Context context) {
        Geocoder geocoder = new Geocoder(context);
        String result;

        if (!Geocoder.isPresent()) {
            result = reverseGeocodeFallback(location, context);
        } else {
            List<Address> addresses;
            try {
                // Asks for at most one match; an empty list yields null without trying the web
                // API.
                addresses = geocoder.getFromLocation(location.lat, location.lng, 1);
            } catch (IOException e) {
                Log.e(GoogleGeocoder.class.getSimpleName(), "Failed to reverse geocode address using geocoding service", e);
                return reverseGeocodeFallback(location, context);
            }
            // The first two address lines are joined; a line past the address's last index comes
            // back null and shows as the text null.
            result = addresses != null && addresses.size() == 1 ?
                    addresses.get(0).getAddressLine(0)+", "+addresses.get(0).getAddressLine(1)
                    : null;
        }
        return result;
    }

    private static String reverseGeocodeFallback(LatLng location, Context ctx) {
        String result = null;
        // The key comes from the same string resource DistanceUtil uses. await() runs
        // synchronously, and any exception, including an API error, is logged and gives null.
        GeoApiContext context = new GeoApiContext().setApiKey(ctx.getString(R.string.google_maps_key));
        try {
            GeocodingResult[] results = GeocodingApi.reverseGeocode(context, location).await();
            if (results != null && results.length > 0) {
                result = results[0].formattedAddress;
            }
        } catch (Exception e) {
            Log.e(GoogleGeocoder.class.getSimpleName(), "Error during reverse geocoding.",e);
        }
        return result;
    }
}
