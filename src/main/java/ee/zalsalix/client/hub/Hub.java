/*
 * Lists the hubs the client can connect to; each constant carries the hub name passed to
 * createHubProxy.
 */
package ee.zalsalix.client.hub;

public enum Hub {
    CLIENT_WEB_REQUEST_IS_TAKEN_BY_DRIVER("ClientWebRequestIsTakenByDriverHub"),
    DRIVER_LOCATION_CHANGED("DriverLocationChangedHub"),
    DRIVER_ARRIVED("DriverArrivedHub");

    private final String code;

    Hub(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
