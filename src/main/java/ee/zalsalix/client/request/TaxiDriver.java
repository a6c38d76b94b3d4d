package ee.zalsalix.client.request;

import android.text.TextUtils;

import ee.zalsalix.client.util.ArrayUtil;

import java.io.Serializable;

/**
 * The driver who took a request, as the hub message carries it. Serializable because it travels
 * inside TakenRequest.
 */
public class TaxiDriver implements Serializable {
    /**
     * These fields are only set by deserialization, so any of them may be null.
     */
    private Integer userId;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private Car car;

    public Integer getUserId() {
        return userId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Car getCar() {
        return car;
    }

    /**
     * The driver's name, or null when neither part is known.
     */
    public String getFormatted() {
        return joinOrNull(firstName, lastName);
    }

    /**
     * Null parts are dropped before joining, so a missing first name gives only the last name and
     * never the word "null".
     */
    private static String joinOrNull(Object... parts) {
        Object[] present = ArrayUtil.notNullElements(parts);
        // For example, (null, "Prius", "123ABC") gives "Prius 123ABC"; all nulls give null, not
        // "".
        return present.length == 0 ? null : TextUtils.join(" ", present);
    }

    /**
     * Static and Serializable, so it serializes along with its TaxiDriver without needing an outer
     * instance.
     */
    public static class Car implements Serializable {
        private String color;
        private String model;
        private String registrationNumber;

        /**
         * E.g. "white Toyota Prius 123ABC"; null when nothing is known of the car.
         */
        public String getFormatted() {
            return joinOrNull(color, model, registrationNumber);
        }
    }
}
