/*
 * Turns a coordinate into a short address text with the ArcGIS World reverse-geocode service.
 * reverseGeocode builds the query and fetches it over a blocking HTTP GET, then getAddress pulls
 * the Address and City fields out of the JSON reply. Any HTTP, network or JSON failure gives null.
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

public class ArcGisGeocoder implements ReverseGeocoder {

    private final HttpClient mClient = new DefaultHttpClient();

    @Override
    public String reverseGeocode(LatLng location, Context context) {
        String result = null;
        // ArcGIS takes the point as x,y, so longitude comes before latitude. distance=300 limits
        // the match to 300 meters around the point, and f=pjson asks for JSON.
        String url = "http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer/reverseGeocode?location="+location.lng +","+ location.lat + "&distance=300&f=pjson";

        HttpClient client = new DefaultHttpClient();
        try {
            HttpGet httpget = new HttpGet(url);


            ResponseHandler responseHandler = new BasicResponseHandler();
            // A fresh client is built per call and shut down after it; mClient is left unused.
            // BasicResponseHandler throws on non-2xx status, which lands in the
            // ClientProtocolException branch.
            String response = (String) client.execute(httpget, responseHandler);
            result = getAddress(response);
        } catch (ClientProtocolException e) {
            Log.e(ArcGisGeocoder.class.getSimpleName(), "Failed to reverse geocode location.");
        } catch (IOException e) {
            Log.e(ArcGisGeocoder.class.getSimpleName(), "Failed to reverse geocode location.");
        } finally {
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Parses the reply's "address" object; a missing object or malformed JSON throws JSONException
     * and leaves null.
     */
    private String getAddress(String rawResponse) {
        String result = null;
        try {
            String address = null;
            String city = null;

            JSONObject addressJson = new JSONObject(rawResponse).getJSONObject("address");

            if (addressJson.has("Address")) {
                address = addressJson.getString("Address");
            }
            if (addressJson.has("City")) {
                city = addressJson.getString("City");
            }


            // A key absent from the reply stays null, and TextUtils.join writes it as the text
            // null, e.g. Address "Main St 1" with no City gives "Main St 1, null".
            result = TextUtils.join(", ", new String[] {address,city});

        } catch (JSONException e) {

        }
        return result;
    }
}
