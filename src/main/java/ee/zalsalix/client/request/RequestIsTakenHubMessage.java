/*
 * Holds the payload of the hub event that reports a driver took the request: the driver and the
 * taken request, bound to the JSON keys driver and taxiRequest.
 */
package ee.zalsalix.client.request;

import com.google.gson.annotations.SerializedName;

public class RequestIsTakenHubMessage {
    @SerializedName("driver")
    private TaxiDriver driver;

    @SerializedName("taxiRequest")
    private TakenRequest taxiRequest;

    public TaxiDriver getDriver() {
        return driver;
    }

    public void setDriver(TaxiDriver driver) {
        this.driver = driver;
    }

    public TakenRequest getTaxiRequest() {
        return taxiRequest;
    }

    public void setTaxiRequest(TakenRequest taxiRequest) {
        this.taxiRequest = taxiRequest;
    }
}
