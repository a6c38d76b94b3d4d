/*
 * Reply to the PIN request. NumberVerificationActivity stores its id and userGuid, the only fields
 * it exposes.
 */
package ee.zalsalix.client.verification;

public class PinResponse {
    private Integer id;
    private String clientName;
    private String userGuid;
    private String phoneNumber;

    public Integer getId() {
        return id;
    }

    public String getUserGuid() {
        return userGuid;
    }
}
