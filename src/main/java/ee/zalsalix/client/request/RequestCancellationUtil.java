/*
 * Sends the cancellation of a taxi request while a progress dialog that cannot be dismissed covers
 * the screen. cancelRequest builds a TaxiCancelRequest from the stored client id and the given
 * request id, wraps it in an ApiRequest and adds it to the shared queue. On error,
 * ErrorResponseUtil handles the error and the dialog closes. On success, the dialog closes, a long
 * toast confirms, and only then is the listener notified.
 */
package ee.zalsalix.client.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import ee.zalsalix.client.R;
import ee.zalsalix.client.common.ApiRequest;
import ee.zalsalix.client.common.ApiResponseListener;
import ee.zalsalix.client.common.RequestQueueProvider;
import ee.zalsalix.client.util.ErrorResponseUtil;
import ee.zalsalix.client.util.PreferencesUtil;

public class RequestCancellationUtil {
    public static void cancelRequest(int requestId, final Context context, final RequestCancellationListener listener) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.cancelling_request);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        // Shown before the request is queued, so either callback has a dialog to dismiss.
        progressDialog.show();
        final RequestQueue queue = RequestQueueProvider.getRequestQueue(context);
        TaxiCancelRequest taxiCancelRequest = new TaxiCancelRequest(PreferencesUtil.getClientId(context), requestId);
        ApiRequest request = new ApiRequest(taxiCancelRequest, context, new ApiResponseListener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorResponseUtil.handleError(error, context);
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(Void response) {
                progressDialog.dismiss();
                Toast.makeText(context, R.string.request_cancelled, Toast.LENGTH_LONG).show();
                listener.onRequestCancelled();
            }
        });
        queue.add(request);
    }

    public interface RequestCancellationListener {
        void onRequestCancelled();
    }
}
