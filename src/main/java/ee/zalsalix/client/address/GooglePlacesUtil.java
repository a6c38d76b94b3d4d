/*
 * Calls the Google Places web service over HttpURLConnection and blocks the caller until the reply
 * is fully read. autocomplete sends the input restricted to the build's country code. When a
 * center is known it is biased toward that point with a 100 m radius. Each prediction becomes a
 * GoogleAddress holding its first two terms and its place id. getPlaceLocation fetches a place's
 * details and extracts its coordinates. Both use performRequest, which returns the whole body as a
 * string, or null on connection errors.
 */
package ee.zalsalix.client.address;

import android.content.Context;
import android.util.Log;

import com.google.maps.model.LatLng;

import ee.zalsalix.client.BuildConfig;
import ee.zalsalix.client.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlacesUtil {
    private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
    /**
     * The radius in meters for the location bias; it is sent even when no center is known.
     */
    private static final int RADIUS = 100;

    public static ArrayList<Address> autocomplete(String input, LatLng center, Context context) {
        String url = PLACES_API_BASE + "/autocomplete/json?key=" + context.getString(R.string.google_maps_key);
        url += "&radius=" + RADIUS;
        // Without a center the request carries no location, so results are limited only by the
        // country component.
        if (center != null) {
            url += "&location=" + center.lat + "," + center.lng;
        }
        url += "&components=country:" + BuildConfig.COUNTRY_CODE.toLowerCase();
        try {
            // The input is percent-encoded as UTF-8, so spaces and non-ASCII letters survive in
            // the query string.
            url += "&input=" + URLEncoder.encode(input, "utf8");
        } catch (UnsupportedEncodingException e) {
        }

        String resultsJson = performRequest(url);
        ArrayList<Address> resultList;

        // A failed request gives an empty list while bad JSON gives null below, so callers see two
        // different failure shapes.
        if (resultsJson == null) {
            resultList = new ArrayList<Address>();
        } else {
            try {
                JSONObject jsonObj = new JSONObject(resultsJson);
                JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

                resultList = new ArrayList<Address>(predsJsonArray.length());
                for (int i = 0; i < predsJsonArray.length(); i++) {
                    JSONObject prediction = predsJsonArray.getJSONObject(i);
                    JSONArray terms = prediction.getJSONArray("terms");
                    GoogleAddress googleAddress = new GoogleAddress();
                    // The second term is added first so the display reads "term 1, term 0". For
                    // example, terms ["Main 1", "Tallinn", "Estonia"] display as "Tallinn, Main
                    // 1".
                    if (terms.length() > 1) {
                        googleAddress.addTerm(terms.getJSONObject(1).getString("value"));
                    }
                    // Predictions with no terms are skipped, so each returned GoogleAddress has at
                    // least one term and a place id.
                    if (terms.length() > 0) {
                        googleAddress.addTerm(terms.getJSONObject(0).getString("value"));
                        googleAddress.setPlaceId(prediction.getString("place_id"));
                        resultList.add(googleAddress);
                    }
                }
            } catch (JSONException e) {
                Log.e(GooglePlacesUtil.class.getSimpleName(), "Cannot process JSON results", e);
                resultList = null;
            }
        }

        return resultList;
    }

    /**
     * Blocking; returns null when the request fails or the JSON is bad.
     */
    public static LatLng getPlaceLocation(String placeId, Context context) {
        final LatLng placeLocation;
        String url;
        url = PLACES_API_BASE + "/details/json?key=" + context.getString(R.string.google_maps_key);
        // The place id is appended as given, without URL encoding.
        url += "&placeid=" + placeId;

        String jsonResults = performRequest(url);
        if (jsonResults == null) {
            return null;
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonResults);

            // Any missing key along result, geometry and location throws JSONException, and the
            // method then returns null.
            JSONObject location = jsonObj.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");

            placeLocation = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
        } catch (JSONException e) {
            Log.e(GooglePlacesUtil.class.getSimpleName(), "Cannot process JSON results", e);
            return null;
        }

        return placeLocation;
    }

    private static String performRequest(String urlStr) {
        StringBuilder jsonResults = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // The reader uses the platform default charset; HTTP error statuses make
            // getInputStream throw IOException, which returns null.
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // The body is read in 1024-character chunks until end of stream, so replies of any
            // length are collected.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(GooglePlacesUtil.class.getSimpleName(), "Error processing Places API URL", e);
            return null;
        } catch (IOException e) {
            Log.e(GooglePlacesUtil.class.getSimpleName(), "Error connecting to Places API", e);
            return null;
        } finally {
            // Running in finally, this disconnects on every path, including the early null
            // returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return jsonResults.toString();
    }
}
