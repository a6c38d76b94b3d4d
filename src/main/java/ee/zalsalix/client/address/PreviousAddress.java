/*
 * Holds a previously used place's name and street address, and keeps its coordinates in the
 * location field inherited from Address.
 */
package ee.zalsalix.client.address;

import com.google.maps.model.LatLng;

/**
 * A location saved in last_location after an order.
 */
public class PreviousAddress extends Address {
    private final String name;
    private final String address;

    public PreviousAddress(String name, String address, LatLng location) {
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
        // Gives list rows such as "Newest, Rue 4".
        return AddressUtil.getFullAddress(name, address, ", ");
    }
}
