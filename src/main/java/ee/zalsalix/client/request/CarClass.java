package ee.zalsalix.client.request;

/**
 * A car class the client may order; the id is the one sent in requests.
 */
public class CarClass {
    /**
     * Integer rather than int, so the id may be null and must be checked before unboxing.
     */
    private final Integer id;
    private final String name;

    public CarClass(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
