/*
 * Describes the PIN request: a POST to /ClientRequestPinCode carrying the company id and the full
 * phone number, with the reply read as PinResponse.
 */
package ee.zalsalix.client.verification;

import com.android.volley.Request;

import ee.zalsalix.client.common.RequestObject;

public class PinRequest implements RequestObject {
    private Integer companyId;
    private String phoneNumber;

    public PinRequest(Integer companyId, String phoneNumber) {
        this.companyId = companyId;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String getPath() {
        return "/ClientRequestPinCode";
    }

    @Override
    public Class getResponseClass() {
        return PinResponse.class;
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }
}
