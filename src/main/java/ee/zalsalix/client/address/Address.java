/*
 * Base type for a selectable address: it holds an optional coordinate pair and leaves the display
 * text to each subclass.
 */
package ee.zalsalix.client.address;

import com.google.maps.model.LatLng;

public abstract class Address {
    protected LatLng location;

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public abstract String getAddress();
}
