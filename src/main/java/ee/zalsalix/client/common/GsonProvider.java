package ee.zalsalix.client.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The one Gson instance for API bodies and hub messages; dates travel as ISO local date-times.
 */
public class GsonProvider {
    /**
     * The pattern has no zone offset, so dates are written and read in the default time zone.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    public static Gson getGson() {
        return gson;
    }
}
