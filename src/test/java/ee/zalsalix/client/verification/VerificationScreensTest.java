package ee.zalsalix.client.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ee.zalsalix.client.R;
import ee.zalsalix.client.util.PreferencesUtil;

@RunWith(RobolectricTestRunner.class)
public class VerificationScreensTest {

    private static CharSequence errorAfterContinue(Activity screen, int inputId, String value) {
        EditText input = screen.findViewById(inputId);
        input.setText(value);
        screen.findViewById(R.id.btnContinue).performClick();
        return input.getError();
    }

    @Test
    public void phoneNumberMustBeGivenAsDigits() {
        NumberVerificationActivity screen = Robolectric.buildActivity(NumberVerificationActivity.class).setup().get();
        Spinner countries = screen.findViewById(R.id.countryPhoneCode);
        assertEquals("+55 Brazil", countries.getItemAtPosition(0).toString());
        assertEquals("+380 Ukraine", countries.getItemAtPosition(countries.getCount() - 1).toString());
        assertEquals(screen.getString(R.string.error_field_required), errorAfterContinue(screen, R.id.clientPhoneNumber, ""));
        assertEquals(screen.getString(R.string.error_invalid_phone_number), errorAfterContinue(screen, R.id.clientPhoneNumber, "6123a5678"));
        assertEquals(screen.getString(R.string.error_invalid_phone_number), errorAfterContinue(screen, R.id.clientPhoneNumber, "6123"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void dismissingTheNumberCheckLetsTheUserContinueAgain() {
        NumberVerificationActivity screen = Robolectric.buildActivity(NumberVerificationActivity.class).setup().get();
        assertNull(errorAfterContinue(screen, R.id.clientPhoneNumber, "612345678"));
        assertFalse(screen.findViewById(R.id.btnContinue).isEnabled());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertTrue(screen.findViewById(R.id.btnContinue).isEnabled());
    }

    @Test
    public void pinMustBeFourDigitsAndIsStored() {
        PinInputActivity screen = Robolectric.buildActivity(PinInputActivity.class).setup().get();
        assertEquals(screen.getString(R.string.error_field_required), errorAfterContinue(screen, R.id.pin, ""));
        assertEquals(screen.getString(R.string.error_invalid_pin), errorAfterContinue(screen, R.id.pin, "123"));
        assertEquals(screen.getString(R.string.error_invalid_pin), errorAfterContinue(screen, R.id.pin, "12a4"));
        assertNull(PreferencesUtil.getPinCode(screen));

        errorAfterContinue(screen, R.id.pin, "4821");
        assertEquals(Integer.valueOf(4821), PreferencesUtil.getPinCode(screen));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
