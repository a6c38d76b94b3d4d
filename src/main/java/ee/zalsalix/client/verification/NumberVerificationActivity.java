/*
 * Collects a country and phone number, confirms them in a dialog, then posts a PIN request and
 * hands off to PinInputActivity. onCreate fills the country spinner and wires the continue button.
 * A tap runs validation, then the confirmation dialog, then requestPin, with each step calling the
 * next. The continue button acts as the shared guard: it is disabled before the dialog and
 * re-enabled on every path that ends the attempt. Whatever result PinInputActivity returns is
 * passed straight back to this activity's caller, and this activity then finishes.
 */
package ee.zalsalix.client.verification;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import ee.zalsalix.client.BuildConfig;
import ee.zalsalix.client.R;
import ee.zalsalix.client.common.ApiRequest;
import ee.zalsalix.client.common.ApiResponseListener;
import ee.zalsalix.client.common.RequestQueueProvider;
import ee.zalsalix.client.util.ErrorResponseUtil;
import ee.zalsalix.client.util.PreferencesUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NumberVerificationActivity extends ActionBarActivity {

    /**
     * Request code for the PIN screen; onActivityResult does not check it, so any result that
     * comes back ends this screen.
     */
    public static final int PIN_REQUEST_ACTION_CODE = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_number_verification);

        populateCountrySpinner();
        addContinueButtonListener();
    }

    /**
     * Each entry is shown through CountryPhoneCode.toString, e.g. "+372 Estonia". The index given
     * to setSelection comes from the same sorted list, so it matches the adapter's positions.
     */
    private void populateCountrySpinner() {
        Spinner countrySpinner = (Spinner) findViewById(R.id.countryPhoneCode);
        ArrayAdapter<CountryPhoneCode> adapter = new ArrayAdapter<CountryPhoneCode>(this, android.R.layout.simple_spinner_item);

        List<CountryPhoneCode> phoneCodes = getPhoneCodes();
        for (CountryPhoneCode phoneCode : phoneCodes) {
            adapter.add(phoneCode);
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setSelection(getCurrentCountryIndex(phoneCodes));
    }

    // Preselects the build's country, falling back to the first entry
    private int getCurrentCountryIndex(List<CountryPhoneCode> phoneCodes) {
        int idx = 0;
        for (CountryPhoneCode phoneCode : phoneCodes) {
            // Matching on the two-letter country code rather than the dialling code keeps Russia
            // and Kazakhstan apart, even though both dial 7.
            if (phoneCode.getCountryCode().equals(BuildConfig.COUNTRY_CODE)) {
                return idx;
            } else {
                idx++;
            }
        }

        return 0;
    }

    /**
     * Builds a fixed list and sorts it by localized country name, so the spinner order depends on
     * the device language. String.compareTo is case-sensitive and compares character codes, not
     * locale collation rules.
     */
    private List<CountryPhoneCode> getPhoneCodes() {
        List<CountryPhoneCode> codes = new ArrayList<CountryPhoneCode>();
        codes.add(new CountryPhoneCode(55, "BR", getString(R.string.brazil)));
        codes.add(new CountryPhoneCode(359, "BG", getString(R.string.bulgaria)));
        codes.add(new CountryPhoneCode(357, "CY", getString(R.string.cyprus)));
        codes.add(new CountryPhoneCode(372, "EE", getString(R.string.estonia)));
        codes.add(new CountryPhoneCode(49, "DE", getString(R.string.germany)));
        codes.add(new CountryPhoneCode(358, "FI", getString(R.string.finland)));
        codes.add(new CountryPhoneCode(39, "IT", getString(R.string.italy)));
        // Russia and Morocco get plusMandatory, so their codes are sent as "+7" and "+212", while
        // Estonia, for example, is sent as "372".
        codes.add(new CountryPhoneCode(7, "RU", getString(R.string.russia)).plusMandatory(true));
        codes.add(new CountryPhoneCode(380, "UA", getString(R.string.ukraine)));
        codes.add(new CountryPhoneCode(995, "GE", getString(R.string.georgia)));
        codes.add(new CountryPhoneCode(7, "KZ", getString(R.string.kazakhstan)));
        codes.add(new CountryPhoneCode(370, "LT", getString(R.string.lithuania)));
        codes.add(new CountryPhoneCode(212, "MA", getString(R.string.morocco)).plusMandatory(true));
        codes.add(new CountryPhoneCode(60, "MY", getString(R.string.malaysia)));
        codes.add(new CountryPhoneCode(64, "NZ", getString(R.string.newzeland)));
        codes.add(new CountryPhoneCode(52, "MX", getString(R.string.mexico)));
        codes.add(new CountryPhoneCode(51, "PE", getString(R.string.peru)));
        codes.add(new CountryPhoneCode(597, "SR", getString(R.string.suriname)));

        Collections.sort(codes);

        return codes;
    }

    private void addContinueButtonListener() {
        final Button continueButton = (Button) findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestVerificationSms();
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure. No selected country only moves focus,
     * with no error text. An empty field reports "required". Anything with a non-digit or under
     * five characters, e.g. "12a45" or "1234", reports "invalid". Only input that passes all three
     * checks reaches the confirmation step.
     */
    private void requestVerificationSms() {
        Spinner countrySpinner = (Spinner) findViewById(R.id.countryPhoneCode);
        final EditText phoneNumberInput = (EditText) findViewById(R.id.clientPhoneNumber);

        CountryPhoneCode countryPhoneCode = (CountryPhoneCode)countrySpinner.getSelectedItem();
        String phoneNumber = phoneNumberInput.getText().toString();

        View focusView = null;

        if (countryPhoneCode == null) {
            focusView = countrySpinner;
        } else if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumberInput.setError(getString(R.string.error_field_required));
            focusView = phoneNumberInput;
        } else if (!TextUtils.isDigitsOnly(phoneNumber) || phoneNumber.length() < 5) {
            phoneNumberInput.setError(getString(R.string.error_invalid_phone_number));
            focusView = phoneNumberInput;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            confirmNumberAndRequestPin(countryPhoneCode, phoneNumber);
        }
    }

    private void confirmNumberAndRequestPin(CountryPhoneCode countryPhoneCode, String phoneNumber) {
        // Disabled so repeated taps cannot start a second request. It is re-enabled on "No", when
        // the dialog is cancelled, on an error and on a response.
        findViewById(R.id.btnContinue).setEnabled(false);
        // getPhoneCode, not toString, supplies the prefix, so the number that is shown and sent
        // has a "+" only for plusMandatory countries.
        String phoneCode = countryPhoneCode.getPhoneCode();
        confirmPhoneNumber(phoneCode, phoneNumber);
    }

    /**
     * The message argument is the code joined directly to the number, e.g. "372" + "5123456" gives
     * "3725123456". The positive button does not re-enable the continue button; requestPin's
     * callbacks do that once the request ends.
     */
    private void confirmPhoneNumber(final String phoneCode, final String phoneNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_check_number);
        builder.setMessage(MessageFormat.format(getString(R.string.msg_is_number_correct), phoneCode + phoneNumber))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The arguments are swapped relative to this method's own parameters,
                        // because requestPin takes the number first.
                        requestPin(phoneNumber, phoneCode);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        findViewById(R.id.btnContinue).setEnabled(true);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        findViewById(R.id.btnContinue).setEnabled(true);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestPin(String phoneNumber, String phoneCode) {
        // The phone is saved before the request is sent, so it stays stored even if the request
        // fails.
        PreferencesUtil.savePhone(phoneCode, phoneNumber, this);
        PinRequest pinRequest = new PinRequest(BuildConfig.COMPANY_ID, phoneCode + phoneNumber);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.title_requesting_pin);
        progressDialog.setMessage(getString(R.string.please_wait));
        // A non-cancelable dialog keeps the user on this screen until one of the two callbacks
        // below dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        RequestQueue queue = RequestQueueProvider.getRequestQueue(this);
        ApiRequest request = new ApiRequest(pinRequest, this, new ApiResponseListener<PinResponse>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorResponseUtil.handleError(error, NumberVerificationActivity.this);
                progressDialog.dismiss();
                findViewById(R.id.btnContinue).setEnabled(true);
            }

            @Override
            public void onResponse(PinResponse response) {
                // The client id and GUID from the reply are stored before the PIN screen opens, so
                // they are in place while the PIN is entered.
                PreferencesUtil.saveClientId(response.getId(), NumberVerificationActivity.this);
                PreferencesUtil.saveClientGuid(response.getUserGuid(), NumberVerificationActivity.this);

                Intent intent = new Intent(NumberVerificationActivity.this, PinInputActivity.class);
                startActivityForResult(intent, PIN_REQUEST_ACTION_CODE);

                progressDialog.dismiss();
                findViewById(R.id.btnContinue).setEnabled(true);
            }
        });

        queue.add(request);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        finish();
    }

    /**
     * Non-static inner class that pairs a dialling code with its country code and localized name.
     * Instances are built and configured only in getPhoneCodes.
     */
    private class CountryPhoneCode implements Comparable {
        private final int phoneCode;
        private final String countryCode;
        private final String countryName;
        // Whether the dialled code must carry a leading "+"
        private boolean plusMandatory;

        private CountryPhoneCode(int phoneCode, String countryCode, String countryName) {
            this.phoneCode = phoneCode;
            this.countryCode = countryCode;
            this.countryName = countryName;
        }

        public String getPhoneCode() {
            // Example: 212 with plusMandatory gives "+212", and 49 without it gives "49".
            return plusMandatory ? "+" + phoneCode : String.valueOf(phoneCode);
        }

        public String getCountryCode() {
            return this.countryCode;
        }

        /**
         * Returns this so the flag can be set inline when the entry is added to the list.
         */
        public CountryPhoneCode plusMandatory(boolean plusMandatory) {
            this.plusMandatory = plusMandatory;
            return this;
        }

        @Override
        public String toString() {
            // The display text always carries a "+", whatever plusMandatory is set to.
            return "+" + phoneCode + " " + countryName;
        }

        @Override
        public int compareTo(Object another) {
            // Orders entries by country name; an argument that is not a CountryPhoneCode compares
            // as equal.
            return another instanceof CountryPhoneCode ? this.countryName.compareTo(((CountryPhoneCode)another).countryName) : 0;
        }
    }
}
