/*
 * Queries Foursquare in two ways for venues around a center point, and both build
 * FoursquareAddress items. getNearestVenues sends an asynchronous request through the shared
 * Volley queue and, in its response callback, appends venues with at least 20 check-ins straight
 * to the adapter. searchFoursquareVenues sends a suggestion request and waits on a RequestFuture
 * for the reply. It must not run on the main thread, where Volley delivers responses. It returns
 * the venues as a list, or null on any failure. Both URLs come from string resources filled with
 * "lat,lng", plus the encoded query for the search.
 */
package ee.zalsalix.client.address;

import android.content.Context;
import android.net.Uri;
import android.widget.ArrayAdapter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.maps.model.LatLng;

import ee.zalsalix.client.R;
import ee.zalsalix.client.common.RequestQueueProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoursquareUtil {
    public static void getNearestVenues(LatLng center, final ArrayAdapter<Address> adapter, Context context) {
        // With a null center nothing is requested and the adapter is left unchanged.
        if (center != null) {
            // The template receives the position as "lat,lng", for example "59.43,24.75".
            String url = String.format(context.getString(R.string.foursquareVenueSearchUrl), center.lat + "," + center.lng);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A JSON error ends the loop; venues already added stay in the adapter, but
                    // notifyDataSetChanged is then skipped.
                    try {
                        JSONArray venues = response.getJSONObject("response").getJSONArray("venues");
                        for (int i = 0; i < venues.length(); i++) {
                            JSONObject venue = venues.getJSONObject(i);
                            JSONObject stats = venue.getJSONObject("stats");
                            // This skips little-used venues: a count of 19 or a missing count
                            // skips the venue, while 20 keeps it.
                            if (!stats.has("checkinsCount") || stats.getInt("checkinsCount") < 20) {
                                continue;
                            }
                            JSONObject location = venue.getJSONObject("location");
                            FoursquareAddress foursquareAddress = new FoursquareAddress(
                                    venue.getString("name"),
                                    location.has("address") ? location.getString("address") : null,
                                    new LatLng(
                                            location.has("lat") ? location.getDouble("lat") : 0,
                                            location.has("lng") ? location.getDouble("lng") : 0
                                    ));
                            adapter.add(foursquareAddress);
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            RequestQueue queue = RequestQueueProvider.getRequestQueue(context);
            queue.add(jsObjRequest);
        }
    }

    public static List<Address> searchFoursquareVenues(String query, final ArrayAdapter<Address> adapter, LatLng center, Context context) {
        // null is returned when the center or query does not qualify, and also on any failure
        // below.
        List<Address> addressList = null;

        // Queries under three characters are not sent, which matches the search input's own
        // minimum.
        if (center != null && query != null && query.length() >= 3) {
            String url = String.format(context.getString(R.string.foursquareSuggestCompletionUrl), center.lat + "," + center.lng, Uri.encode(query));
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, future, future);
            RequestQueue queue = RequestQueueProvider.getRequestQueue(context);
            queue.add(jsObjRequest);

            try {
                addressList = new ArrayList<Address>();
                // This waits with no timeout until Volley delivers a reply; an error response
                // surfaces here as ExecutionException.
                JSONObject response = future.get();
                JSONArray venues = response.getJSONObject("response").getJSONArray("minivenues");
                for (int i = 0; i < venues.length(); i++) {
                    JSONObject venue = venues.getJSONObject(i);
                    JSONObject location = venue.getJSONObject("location");
                    FoursquareAddress foursquareAddress = new FoursquareAddress(
                            venue.getString("name"),
                            location.has("address") ? location.getString("address") : null,
                            new LatLng(
                                    location.has("lat") ? location.getDouble("lat") : 0,
                                    location.has("lng") ? location.getDouble("lng") : 0
                            ));
                    addressList.add(foursquareAddress);
                }
            } catch (InterruptedException e) {
                // Any failure discards venues already collected and returns null, not a partial
                // list.
                addressList = null;
            } catch (ExecutionException e) {
                addressList = null;
            } catch (JSONException e) {
                addressList = null;
            }
        }
        return addressList;
    }
}
