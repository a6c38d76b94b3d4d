/*
 * Volley retry policy for API calls that stores a freshly obtained OAuth token whenever an attempt
 * fails with HTTP 403, so the next attempt's headers carry it.
 */
package ee.zalsalix.client.common;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

import ee.zalsalix.client.util.OAuthTokenUtil;
import ee.zalsalix.client.util.PreferencesUtil;

public class RequestRetryPolicy extends DefaultRetryPolicy {

    private Context context;


    public RequestRetryPolicy(Context context) {
        // Starts at a 15 s timeout with up to 3 retries; with a backoff multiplier of 1, Volley
        // doubles the timeout on each retry: 15, 30, 60, then 120 s.
        super(15_000, 3, 1);
        this.context = context;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        // A 403 means the stored token is no longer valid; fetch a fresh one before retrying
        if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
            String token = OAuthTokenUtil.obtainNewToken(context);
            PreferencesUtil.saveOAuthToken(token, context);
        }
        // The parent counts the attempt and throws the error once the retries are used up.
        super.retry(error);
    }
}
