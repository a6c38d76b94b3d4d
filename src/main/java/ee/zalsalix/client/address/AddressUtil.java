/*
 * Builds display text from an optional city and street.
 */
package ee.zalsalix.client.address;

import android.text.TextUtils;

import java.util.ArrayList;

public class AddressUtil {
    public static String getFullAddress(String city, String address, String separator) {
        ArrayList<String> addressParts = new ArrayList<String>();
        if (city != null && city.length() > 0) {
            addressParts.add(city);
        }
        if (address != null && address.length() > 0) {
            addressParts.add(address);
        }
        // Null or empty parts are skipped, so both missing gives an empty string and one missing
        // gives the other alone.
        return TextUtils.join(separator, addressParts);
    }
}
