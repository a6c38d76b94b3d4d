/*
 * Gets an OAuth access token with a password grant and blocks the caller until the answer comes.
 * It posts form-encoded credentials from string resources to the token URL and parses the reply as
 * JSON. It returns the "access_token" field, or null if the wait is interrupted, the request
 * fails, or the field is missing.
 */
package ee.zalsalix.client.util;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import ee.zalsalix.client.R;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthTokenUtil {

    public static String obtainNewToken(Context context) {
        // A queue of its own, stopped once the answer has come: this runs on a dispatcher thread of
        // the app's queue while that request waits for its headers.
        RequestQueue queue = Volley.newRequestQueue(context);
        final RequestFuture<JSONObject> future = RequestFuture.newFuture();

        // Built as a form body to match the content type returned by getBodyContentType.
        String reqBody = "grant_type=password&username=" + context.getString(R.string.oauth_username)
                + "&password=" + context.getString(R.string.oauth_password);

        String tokenUrl = context.getString(R.string.oauth_token_url);

        // The future serves as both the success listener and the error listener. get() therefore
        // either returns the parsed object or throws an ExecutionException that wraps the
        // VolleyError.
        JsonRequest<JSONObject> jsonRequest = new JsonRequest<JSONObject>(Request.Method.POST, tokenUrl, reqBody, future, future) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response<JSONObject> jsonResponse;

                try {
                    // Decodes the bytes with the charset taken from the response headers. A body
                    // that is not valid JSON becomes a ParseError, which future.get() then
                    // rethrows.
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    jsonResponse = Response.success(new JSONObject(jsonString),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    jsonResponse = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    jsonResponse = Response.error(new ParseError(je));
                }

                return jsonResponse;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        queue.add(jsonRequest);

        String accessToken = null;

        try {
            // There is no timeout here, so the call waits for as long as Volley takes to deliver a
            // response or an error.
            JSONObject result = future.get();
            // getString throws JSONException when the key is absent, and that exception is caught
            // just below, so the method returns null.
            accessToken = result.getString("access_token");
        } catch (InterruptedException | ExecutionException | JSONException e) {}
        // Stopping the queue is reached on both success and caught failure, so its threads do not
        // outlive the call.
        queue.stop();

        return accessToken;
    }

}
