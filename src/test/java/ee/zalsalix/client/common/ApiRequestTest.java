/*
 * Checks how ApiRequest handles the OAuth token saved through PreferencesUtil, by asking the
 * backend for a PIN the way the verification screen does. The first call must find no saved token
 * yet and leave one behind. A later call made with a token the server never issued must still
 * succeed and leave a different token saved.
 */
package ee.zalsalix.client.common;

import static ee.zalsalix.client.TestSupport.waitUntil;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ee.zalsalix.client.BuildConfig;
import ee.zalsalix.client.util.PreferencesUtil;
import ee.zalsalix.client.verification.PinRequest;
import ee.zalsalix.client.verification.PinResponse;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /** Requests a PIN through ApiRequest as the verification screen does; returns the answer. */
    private static PinResponse requestPin(Context context, String phoneNumber) throws InterruptedException {
        // A single slot written by whichever callback runs; a VolleyError left here makes the cast
        // below throw ClassCastException, which fails the test.
        Object[] outcome = new Object[1];
        // Each call makes a new Volley queue rather than using the shared one from
        // RequestQueueProvider.
        Volley.newRequestQueue(context).add(new ApiRequest(new PinRequest(BuildConfig.COMPANY_ID, phoneNumber), context,
                new ApiResponseListener<PinResponse>() {
                    @Override
                    public void onResponse(PinResponse response) {
                        outcome[0] = response;
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        outcome[0] = error;
                    }
                }));
        waitUntil(() -> outcome[0] != null);
        return (PinResponse) outcome[0];
    }

    @Test
    public void tokenIsFetchedFirstAndRenewedAfterA403() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(PreferencesUtil.getOAuthToken(context));
        assertNotNull(requestPin(context, "+212600000001").getId());
        String first = PreferencesUtil.getOAuthToken(context);
        assertNotNull(first);

        // The next call goes out with a token the backend does not know; the test name expects a
        // 403 answer and a new token before the PIN request succeeds.
        PreferencesUtil.saveOAuthToken("token-the-server-never-issued", context);
        assertNotNull(requestPin(context, "+212600000002").getId());
        String renewed = PreferencesUtil.getOAuthToken(context);
        assertNotNull(renewed);
        assertNotEquals("token-the-server-never-issued", renewed);
        assertNotEquals(first, renewed);
    }
}
