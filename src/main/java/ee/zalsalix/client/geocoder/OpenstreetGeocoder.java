/*
 * Turns a coordinate into street and city text through OpenStreetMap's Nominatim reverse endpoint.
 * reverseGeocode issues a blocking GET, and getAddress builds "road house_number, city" from the
 * reply's address object. HTTP, network and JSON failures all give null.
 */
package ee.zalsalix.client.geocoder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.maps.model.LatLng;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenstreetGeocoder implements ReverseGeocoder {

    private final HttpClient mClient = new DefaultHttpClient();

    @Override
    public String reverseGeocode(LatLng location, Context context) {
        String result = null;
        // Nominatim takes lat and lon as separate named parameters, unlike the x,y order ArcGIS
        // uses; zoom=18 asks for detail down to the building level.
        String url = "http://nominatim.openstreetmap.org/reverse?format=json&zoom=18&lat="+location.lat+"&lon="+location.lng;

            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet httpget = new HttpGet(url);

                ResponseHandler responseHandler = new BasicResponseHandler();
                // A new client per call, shut down after it, as in the ArcGIS geocoder; non-2xx
                // replies throw and yield null.
                String response = (String) client.execute(httpget, responseHandler);
                result = getAddress(response);
            } catch (ClientProtocolException e) {
               Log.e(OpenstreetGeocoder.class.getSimpleName(), "Failed to reverse geocode location.");
            } catch (IOException e) {
                Log.e(OpenstreetGeocoder.class.getSimpleName(), "Failed to reverse geocode location.");
            } finally {
                client.getConnectionManager().shutdown();
            }

        return result;
    }

    private String getAddress(String rawResponse) {
        String result = null;
        try {
            String road = null;
            String house_number = null;
            String city = null;

            // A reply without an "address" object, or malformed JSON, throws JSONException and
            // leaves result null.
            JSONObject addressJson = new JSONObject(rawResponse).getJSONObject("address");

            if (addressJson.has("house_number")) {
                house_number = addressJson.getString("house_number");
            }
            if (addressJson.has("road")) {
                road = addressJson.getString("road");
            }
            if (addressJson.has("city")) {
                city = addressJson.getString("city");
            }

            // Road "Main St", house_number "5" and city "Springfield" give "Main St 5,
            // Springfield". A missing key stays null and prints as null, so no house number gives
            // "Main St null, Springfield".
            String street = TextUtils.join(" ", new String[] {road, house_number});
            result = TextUtils.join(", ", new String[] {street, city});

        } catch (JSONException e) {

        }
        return result;
    }
}
