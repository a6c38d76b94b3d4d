/*
 * Gson target for the server's reply to a submitted order; the activity reads only the request id
 * from it.
 */
package ee.zalsalix.client.request;

import com.google.gson.annotations.SerializedName;

public class TaxiRequestResponse {

    /**
     * Filled from the JSON key BookingTransactionId, while clientId is mapped by its field name.
     */
    @SerializedName("BookingTransactionId")
    private int taxiRequestId;
    private int clientId;

    public int getTaxiRequestId() {
        return taxiRequestId;
    }

    public void setTaxiRequestId(int taxiRequestId) {
        this.taxiRequestId = taxiRequestId;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }
}
