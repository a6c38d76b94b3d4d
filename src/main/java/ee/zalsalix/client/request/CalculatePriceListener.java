/*
 * Handles the server's reply to a price request for the activity. It dismisses the progress dialog
 * that calculatePrice opened, whatever the outcome, and writes either the price or a failure
 * message into the price text view.
 */
package ee.zalsalix.client.request;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;

import ee.zalsalix.client.R;
import ee.zalsalix.client.common.ApiResponseListener;
import ee.zalsalix.client.price.CalculatePriceResponse;
import ee.zalsalix.client.util.ErrorResponseUtil;

class CalculatePriceListener implements ApiResponseListener<CalculatePriceResponse> {
    final TaxiRequestActivity activity;
    final ProgressDialog progressDialog;

    CalculatePriceListener(TaxiRequestActivity activity, ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On an error the failure text is written, but the price layout and its separator are not
        // made visible, so they keep their earlier visibility.
        ErrorResponseUtil.handleError(error, activity);
        ((TextView)activity.findViewById(R.id.price)).setText(R.string.unable_to_calculate_price);
        progressDialog.dismiss();
    }

    @Override
    public void onResponse(CalculatePriceResponse response) {
        progressDialog.dismiss();
        // A null total shows the failure message instead of a number; otherwise the Double is
        // shown through toString, so 12.5 shows as "12.5".
        Double totalPrice = response.getTotalPrice();
        activity.findViewById(R.id.layout_price).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.layout_price_separator).setVisibility(View.VISIBLE);
        ((TextView)activity.findViewById(R.id.price)).setText(totalPrice == null ?
                activity.getString(R.string.unable_to_calculate_price) : totalPrice.toString());
    }
}
