/*
 * Drives the order form through submission against the Backend server, covering three cases: the
 * first-time path with phone and PIN verification, an order the server refuses, and an order sent
 * while the server is down. Activities are built one by one with Robolectric, and results between
 * them are handed over by hand with receiveResult. placeOrder repeats the first path in shortened
 * form, so other test classes get an open order owned by a client the server knows. The server is
 * started once per class; the no-connection test restarts it in finally so that later tests still
 * have it running.
 */
package ee.zalsalix.client.request;

import static ee.zalsalix.client.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.maps.model.LatLng;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import ee.zalsalix.client.R;
import ee.zalsalix.client.database.DatabaseHelper;
import ee.zalsalix.client.util.PreferencesUtil;
import ee.zalsalix.client.verification.NumberVerificationActivity;
import ee.zalsalix.client.verification.PinInputActivity;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * Polls until the activity starts something and returns that intent. The one-element array
     * lets the lambda store the result, since a lambda may only capture effectively final locals.
     */
    private static Intent waitForStart(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void orderWithoutPinVerifiesThePhoneThenGoesOut() throws Exception {
        TaxiRequestActivity form = TaxiRequestActivityTest.openOrderForm();
        // With no client id or PIN saved, submitting does not send the order; it opens phone
        // verification for a result.
        form.findViewById(R.id.btnSubmitRequest).performClick();
        ShadowActivity.IntentForResult verification = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(13, verification.requestCode);

        NumberVerificationActivity phone = Robolectric.buildActivity(NumberVerificationActivity.class, verification.intent).setup().get();
        // The country spinner must already have this entry selected before anything is typed.
        assertEquals("+212 Morocco", ((Spinner) phone.findViewById(R.id.countryPhoneCode)).getSelectedItem().toString());
        ((EditText) phone.findViewById(R.id.clientPhoneNumber)).setText("612345678");
        phone.findViewById(R.id.btnContinue).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation must show the country code joined to the typed number, with no spaces
        // between them.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("+212612345678"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ShadowActivity.IntentForResult[] pinRequest = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (pinRequest[0] = shadowOf(phone).getNextStartedActivityForResult()) != null);
        assertEquals(PinInputActivity.class.getName(), pinRequest[0].intent.getComponent().getClassName());
        PinInputActivity pinInput = Robolectric.buildActivity(PinInputActivity.class, pinRequest[0].intent).setup().get();
        ((EditText) pinInput.findViewById(R.id.pin)).setText(Backend.lastPin("+212612345678"));
        pinInput.findViewById(R.id.btnContinue).performClick();
        // Robolectric does not carry results between separately built activities, so the PIN
        // screen's result code is passed to the verification screen by hand, and verification must
        // then finish.
        shadowOf(phone).receiveResult(pinRequest[0].intent, shadowOf(pinInput).getResultCode(), null);
        assertTrue(phone.isFinishing());
        // Clears earlier starts so that waitForStart returns only what the form starts after
        // verification reports back.
        shadowOf(form).clearNextStartedActivities();
        shadowOf(form).receiveResult(verification.intent, shadowOf(phone).getResultCode(), null);

        Intent submitted = waitForStart(form);
        assertEquals(RequestSubmittedActivity.class.getName(), submitted.getComponent().getClassName());
        assertEquals(form.getString(R.string.request_submitted), ShadowToast.getTextOfLatestToast());
        assertEquals("open", Backend.orderStatus(submitted.getIntExtra("requestId", 0)));
        LatLng requestLocation = submitted.getParcelableExtra("requestLocation");
        // The request location is the form's start coordinates from openOrderForm, not the
        // destination.
        assertEquals(33.5731, requestLocation.latitude, 1e-9);
        assertEquals(-7.5898, requestLocation.longitude, 1e-9);
        // The form also records the start address and latitude in the last_location table of its
        // own database.
        SQLiteDatabase db = new DatabaseHelper(form).getReadableDatabase();
        try (Cursor saved = db.query("last_location", new String[]{"address", "latitude"}, null, null, null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals("Boulevard Mohammed V 12, Casablanca", saved.getString(0));
            assertEquals(33.5731, saved.getDouble(1), 1e-9);
        }
    }

    @Test
    public void refusedOrderShowsTheErrorAndKeepsTheServersAnswer() throws Exception {
        // The baseline count of Volley NetworkDispatcher threads, raised to at least 4, so the
        // four dispatchers that one Volley queue starts by default stay within the bound.
        long dispatchers = Math.max(volleyDispatchers(), 4);
        TaxiRequestActivity form = TaxiRequestActivityTest.openOrderForm();
        // The server refuses this client id and PIN, so the order is sent straight away and comes
        // back with an error body that names INVALID_PIN.
        PreferencesUtil.saveClientId(424242, form);
        PreferencesUtil.savePinCode(1234, form);
        form.findViewById(R.id.btnSubmitRequest).performClick();
        // The button is disabled while the request is in flight and enabled again once an answer
        // arrives; the waits below poll on exactly that.
        assertFalse(form.findViewById(R.id.btnSubmitRequest).isEnabled());

        waitUntil(() -> form.findViewById(R.id.btnSubmitRequest).isEnabled());
        assertEquals(form.getString(R.string.error) + ": ServerError", ShadowToast.getTextOfLatestToast());
        // The refused response body is written to the app-private file response_errors.
        try (FileInputStream saved = form.openFileInput("response_errors")) {
            assertTrue(new String(saved.readAllBytes(), StandardCharsets.UTF_8).contains("INVALID_PIN"));
        }
        assertEquals(null, shadowOf(form).getNextStartedActivity());

        // Sending it again, after the token fetch, reuses the app's request threads.
        form.findViewById(R.id.btnSubmitRequest).performClick();
        waitUntil(() -> form.findViewById(R.id.btnSubmitRequest).isEnabled());
        // After a second send, the dispatcher thread count must not exceed the baseline, so
        // repeated sends cannot each leave a new queue's threads running.
        waitUntil(() -> volleyDispatchers() <= dispatchers);
    }

    private static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void orderWithTheServerStoppedShowsNoConnection() throws Exception {
        TaxiRequestActivity form = TaxiRequestActivityTest.openOrderForm();
        PreferencesUtil.saveClientId(424242, form);
        PreferencesUtil.savePinCode(1234, form);
        // The server is stopped only after the form is built, so only the submit meets the dead
        // connection.
        Backend.stop();
        try {
            form.findViewById(R.id.btnSubmitRequest).performClick();
            waitUntil(() -> form.findViewById(R.id.btnSubmitRequest).isEnabled());
            assertEquals(form.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarted even if an assertion fails, because the other tests in the class rely on
            // the single start in startBackend.
            Backend.start();
        }
    }

    /** A client the server knows, with its PIN stored as the app stores it, and an order of its own. */
    public static int placeOrder() throws Exception {
        TaxiRequestActivity form = TaxiRequestActivityTest.openOrderForm();
        form.findViewById(R.id.btnSubmitRequest).performClick();
        ShadowActivity.IntentForResult verification = shadowOf(form).getNextStartedActivityForResult();
        NumberVerificationActivity phone = Robolectric.buildActivity(NumberVerificationActivity.class, verification.intent).setup().get();
        ((EditText) phone.findViewById(R.id.clientPhoneNumber)).setText("698765432");
        phone.findViewById(R.id.btnContinue).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the PIN screen has been started, the server has issued a PIN for this number.
        waitUntil(() -> shadowOf(phone).getNextStartedActivityForResult() != null);
        // Instead of running the PIN screen, the issued PIN is parsed to an int and saved the way
        // the app stores it; verification then reports RESULT_OK to the form, which sends the
        // order.
        PreferencesUtil.savePinCode(Integer.parseInt(Backend.lastPin("+212698765432")), form);
        shadowOf(form).clearNextStartedActivities();
        shadowOf(form).receiveResult(verification.intent, Activity.RESULT_OK, null);
        Intent submitted = waitForStart(form);
        assertNotNull(Backend.orderStatus(submitted.getIntExtra("requestId", 0)));
        return submitted.getIntExtra("requestId", 0);
    }
}
