/*
 * Describes a POST to /ClientCancelTaxiRequest that carries the client id and the taxi request id.
 * Its response class is void.class, which matches the ApiResponseListener<Void> that
 * RequestCancellationUtil uses.
 */
package ee.zalsalix.client.request;

import com.android.volley.Request;

import ee.zalsalix.client.common.RequestObject;

public class TaxiCancelRequest implements RequestObject {
    private final Integer clientId;
    private final Integer taxiRequestId;

    public TaxiCancelRequest(Integer clientId, Integer taxiRequestId) {
        this.clientId = clientId;
        this.taxiRequestId = taxiRequestId;
    }

    @Override
    public String getPath() {
        return "/ClientCancelTaxiRequest";
    }

    @Override
    public Class getResponseClass() {
        return void.class;
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }
}
