/*
 * Holds a venue's name and street address, and keeps its coordinates in the location field
 * inherited from Address.
 */
package ee.zalsalix.client.address;

import com.google.maps.model.LatLng;

/**
 * A Foursquare venue, with its coordinates known.
 */
public class FoursquareAddress extends Address {
    private final String name;
    private final String address;

    public FoursquareAddress(String name, String address, LatLng location) {
        this.name = name;
        this.address = address;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        // Rows in the search list show this text, e.g. "Morocco Mall, Boulevard de la Corniche".
        return AddressUtil.getFullAddress(name, address, ", ");
    }
}
