/*
 * Contract for turning a coordinate into address text; the implementations here return null when
 * no address is found.
 */
package ee.zalsalix.client.geocoder;

import android.content.Context;

import com.google.maps.model.LatLng;

public interface ReverseGeocoder {
    String reverseGeocode(LatLng location, Context context);
}
