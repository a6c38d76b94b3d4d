package ee.zalsalix.client.tracker;

import com.google.android.gms.maps.model.LatLng;

/**
 * Payload of the "locationchanged" hub event.
 */
public class DriverLocation {
    private double latitude;
    private double longitude;

    /**
     * This builds a new LatLng on each call from the deserialized fields.
     */
    public LatLng getLocation() {
        return new LatLng(latitude, longitude);
    }
}
