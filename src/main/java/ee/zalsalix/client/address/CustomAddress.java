/*
 * An address typed in by the user as city and street, plus a label used as its list text. It is
 * serializable so it can travel as an intent extra.
 */
package ee.zalsalix.client.address;

import java.io.Serializable;

public class CustomAddress extends Address implements Serializable {
    private String label;
    private String address;
    private String city;

    /**
     * This form only has a label; city and street stay null, so getAddress returns an empty
     * string.
     */
    public CustomAddress(String label) {
        this.label = label;
    }

    public CustomAddress() {
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public String getAddress() {
        return AddressUtil.getFullAddress(city, address, ", ");
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        // The list shows the label, which stays null when the no-argument constructor is used.
        return label;
    }
}
