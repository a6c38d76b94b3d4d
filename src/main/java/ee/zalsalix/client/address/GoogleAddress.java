/*
 * A Google Places suggestion made from one or two terms, plus the place id later used to look up
 * its coordinates.
 */
package ee.zalsalix.client.address;

import java.util.ArrayList;
import java.util.List;

public class GoogleAddress extends Address {
    private final List<String> terms;
    private String placeId;

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public GoogleAddress() {
        terms = new ArrayList<String>(2);
    }

    /**
     * Returns this so calls can be chained; terms keep the order in which they were added.
     */
    public GoogleAddress addTerm(String term) {
        terms.add(term);
        return this;
    }

    @Override
    public String getAddress() {
        // This needs at least one term. With two, they are joined as "first added, second added";
        // with one, that term is used alone.
        String address = terms.get(0);
        if (terms.size() == 2) {
            address = AddressUtil.getFullAddress(terms.get(0), terms.get(1), ", ");
        }
        return address;
    }

    @Override
    public String toString() {
        return getAddress();
    }
}
