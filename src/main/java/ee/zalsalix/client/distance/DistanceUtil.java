/*
 * Asks the Google Directions API for a route between two points and returns the distance of its
 * first leg, or null when there is no route or the call fails.
 */
package ee.zalsalix.client.distance;

import android.content.Context;
import android.util.Log;

import com.google.maps.DirectionsApi;
import com.google.maps.DirectionsApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.Distance;
import com.google.maps.model.LatLng;

import ee.zalsalix.client.R;

public class DistanceUtil {

    public static Distance getDistance(LatLng origin, LatLng destination, Context ctx) {

        GeoApiContext context = new GeoApiContext().setApiKey(ctx.getString(R.string.google_maps_key));
        // await() runs the call synchronously, so this blocks the calling thread until the reply
        // arrives.
        DirectionsApiRequest request = DirectionsApi.newRequest(context)
                .origin(origin)
                .destination(destination);
        Distance distance = null;
        try {
            DirectionsRoute[] directionsRoutes = request.await();
            // Without waypoints a route has a single leg; the length checks keep an empty result
            // from throwing and leave distance null.
            boolean isDirectionsRoute = directionsRoutes.length != 0 && directionsRoutes[0].legs.length != 0;
            if (isDirectionsRoute) {
                distance = directionsRoutes[0].legs[0].distance;
            }
        } catch (Exception e) {
            Log.e(DistanceUtil.class.getSimpleName(), "Error getting distance.",e);
        }

        return distance;

    }
}
