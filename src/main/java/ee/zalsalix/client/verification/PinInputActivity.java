/*
 * Asks for the PIN after a PIN request. Once a valid PIN is entered, it saves the PIN and returns
 * RESULT_OK to the screen that opened it.
 */
package ee.zalsalix.client.verification;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import ee.zalsalix.client.R;
import ee.zalsalix.client.util.PreferencesUtil;

public class PinInputActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin_input);

        findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText pinInput = (EditText) findViewById(R.id.pin);
                String pin = pinInput.getText().toString();

                if (TextUtils.isEmpty(pin)) {
                    pinInput.setError(getString(R.string.error_field_required));
                } else if (!TextUtils.isDigitsOnly(pin) || pin.length() != 4) {
                    pinInput.setError(getString(R.string.error_invalid_pin));
                } else {
                    PreferencesUtil.savePinCode(Integer.valueOf(pin), PinInputActivity.this);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
}
