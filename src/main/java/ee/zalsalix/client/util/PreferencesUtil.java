/*
 * Reads and writes the client's PIN, client id, GUID, phone number parts and OAuth token in one
 * private SharedPreferences file. Integer values use -1 as a "not set" marker, which the getters
 * return as null. Strings default to null, except the phone parts, which default to "".
 */
package ee.zalsalix.client.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {
    /**
     * Every accessor opens this same file name, so all the keys share one store.
     */
    private static final String PREFERENCES_FILENAME = "mtaxiclient";
    private static final String PIN_CODE = "PIN_CODE";
    private static final String CLIENT_ID = "CLIENT_ID";
    private static final String CLIENT_GUID = "CLIENT_GUID";
    private static final String COUNTRY_PHONE_CODE = "COUNTRY_PHONE_CODE";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String OAUTH_TOKEN = "OAUTH_TOKEN";

    public static Integer getPinCode(Context context) {
        return PreferencesUtil.getInt(context, PIN_CODE);
    }

    public static void savePinCode(int pinCode, Context context) {
        // commit writes synchronously, and the boolean it returns is ignored throughout.
        getSharedPreferences(context).edit().putInt(PIN_CODE, pinCode).commit();
    }

    public static Integer getClientId(Context context) {
        return PreferencesUtil.getInt(context, CLIENT_ID);
    }

    public static void saveClientId(int clientId, Context context) {
        getSharedPreferences(context).edit().putInt(CLIENT_ID, clientId).commit();
    }

    public static String getClientGuid(Context context) {
        return getSharedPreferences(context).getString(CLIENT_GUID, null);
    }

    public static void saveClientGuid(String clientGuid, Context context) {
        getSharedPreferences(context).edit().putString(CLIENT_GUID, clientGuid).commit();
    }

    public static void savePhone(String countryCode, String phoneNumber, Context context) {
        // Each part is saved with its own commit, so the two values are not written in a single
        // step.
        getSharedPreferences(context).edit().putString(COUNTRY_PHONE_CODE, countryCode).commit();
        getSharedPreferences(context).edit().putString(PHONE_NUMBER, phoneNumber).commit();
    }

    public static String getFullPhoneNumber(Context context) {
        // Concatenates the two parts without a separator and treats a missing part as "". For
        // example "+44" and "123" give "+44123", and with nothing saved the result is "".
        return getSharedPreferences(context).getString(COUNTRY_PHONE_CODE, "")
                + getSharedPreferences(context).getString(PHONE_NUMBER, "");
    }

    public static String getOAuthToken(Context context) {
        return getSharedPreferences(context).getString(OAUTH_TOKEN, null);
    }

    public static void saveOAuthToken(String oauthToken, Context context) {
        getSharedPreferences(context).edit().putString(OAUTH_TOKEN, oauthToken).commit();
    }

    /**
     * A stored value of -1 cannot be told apart from a missing one. savePinCode(-1) followed by
     * getPinCode returns null.
     */
    private static Integer getInt(Context context, String key) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        int defaultValue = -1;

        int value = sharedPreferences.getInt(key, defaultValue);

        return value == defaultValue ? null : value;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    }

}
