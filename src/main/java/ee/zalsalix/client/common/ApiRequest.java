/*
 * Sends an authenticated JSON call to the app's API through Volley. The RequestObject supplies the
 * HTTP method and the path appended to the base URL, and Gson serializes the whole object as the
 * request body. Its response class decides how the reply is parsed. Every attempt carries a bearer
 * token from preferences, fetched and stored first when none is saved, and RequestRetryPolicy
 * renews that token after a 403 before Volley retries.
 */
package ee.zalsalix.client.common;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import ee.zalsalix.client.R;
import ee.zalsalix.client.util.OAuthTokenUtil;
import ee.zalsalix.client.util.PreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ApiRequest extends JsonRequest{


    private final RequestObject requestObject;
    private final Context context;

    public <T> ApiRequest(RequestObject requestObject, Context context, ApiResponseListener<T> listener) {
        // The same listener serves as both success and error callback. The body string is built
        // once here, so later changes to the RequestObject do not reach the request.
        super(requestObject.getMethod(), context.getString(R.string.apiUrl) + requestObject.getPath(), GsonProvider.getGson().toJson(requestObject), listener, listener);
        this.requestObject = requestObject;
        this.context = context;
        setRetryPolicy(new RequestRetryPolicy(context));
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        Response result;
        // A response class of void.class skips reading the body and delivers null to the listener.
        if (void.class.equals(requestObject.getResponseClass())) {
            result = Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        } else {
            try {
                // Bytes decode with the charset from Content-Type; only an unknown charset is
                // turned into a ParseError here.
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));

                Object responseObject = GsonProvider.getGson().fromJson(jsonString, requestObject.getResponseClass());

                result = Response.success(responseObject, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                result = Response.error(new ParseError(e));
            }
        }

        return result;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map holds just the Authorization header, in place of any headers the base
        // request would give.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + getOAuthToken());
        return headers;
    }

    private String getOAuthToken() {
        String oAuthToken = PreferencesUtil.getOAuthToken(context);
        // Only a missing token triggers a fetch; the new one is saved so later requests reuse it.
        if (oAuthToken == null) {
            oAuthToken = OAuthTokenUtil.obtainNewToken(context);
            PreferencesUtil.saveOAuthToken(oAuthToken, context);
        }
        return oAuthToken;
    }
}
