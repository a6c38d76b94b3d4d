/*
 * Nested shape of one stop in a taxi request: an order number and an address made of a first
 * address line, a porch and a coordinate pair. The constructors fill every field except porch,
 * which stays null because nothing here sets it.
 */
package ee.zalsalix.client.request;

public class StopPoint {
    private Integer stopOrder;
    private StopAddress stopAddress;


    public StopPoint(Integer stopOrder, StopAddress stopAddress) {
        this.stopOrder = stopOrder;
        this.stopAddress = stopAddress;
    }

    public static class StopAddress {
        private GeoLocation geoLocation;
        private String addressLine1;
        private String porch;

        public StopAddress(String addressLine1, GeoLocation geoLocation) {
            this.addressLine1 = addressLine1;
            this.geoLocation = geoLocation;
        }
    }

    public static class GeoLocation {
        private Double longitude;
        private Double latitude;

        public GeoLocation(Double latitude, Double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
