/*
 * Holds the total price read from the price calculation reply.
 */
package ee.zalsalix.client.price;

public class CalculatePriceResponse {
    private Double totalPrice;

    public Double getTotalPrice() {
        return totalPrice;
    }
}
