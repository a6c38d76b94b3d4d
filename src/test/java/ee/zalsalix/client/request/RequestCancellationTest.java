/*
 * Cancels orders from the waiting screen's menu against the Backend server: one placed by the
 * stored client, and one the stored client id does not own. Orders come from
 * OrderingTest.placeOrder, so each test first runs the verification path. Hub connections opened
 * by the waiting screen are shut down after each test.
 */
package ee.zalsalix.client.request;

import static ee.zalsalix.client.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ee.zalsalix.client.MapsActivity;
import ee.zalsalix.client.R;
import ee.zalsalix.client.hub.HubConnectionHolder;
import ee.zalsalix.client.util.PreferencesUtil;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class RequestCancellationTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @After
    public void closeHubs() {
        HubConnectionHolder.shutdown();
    }

    /**
     * Builds the waiting screen for requestId, selects the cancel item directly instead of through
     * a real menu, and confirms the dialog. It returns the screen so the test can check what the
     * screen starts.
     */
    private static RequestSubmittedActivity cancelFromMenu(int requestId) {
        RequestSubmittedActivity waiting = Robolectric.buildActivity(RequestSubmittedActivity.class,
                new Intent().putExtra("requestId", requestId)).setup().get();
        waiting.onOptionsItemSelected(new RoboMenuItem(R.id.action_cancel));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return waiting;
    }

    @Test
    public void ownOrderIsCancelledAndHomeComesBack() throws Exception {
        int requestId = OrderingTest.placeOrder();
        RequestSubmittedActivity waiting = cancelFromMenu(requestId);

        Intent[] home = new Intent[1];
        waitUntil(() -> (home[0] = shadowOf(waiting).getNextStartedActivity()) != null);
        assertEquals(MapsActivity.class.getName(), home[0].getComponent().getClassName());
        // Masking with the flag checks that CLEAR_TOP is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals(waiting.getString(R.string.request_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals("cancelled", Backend.orderStatus(requestId));
    }

    @Test
    public void orderOfAnotherClientIsNotCancelled() throws Exception {
        int requestId = OrderingTest.placeOrder();
        // Overwriting the client id makes the cancel request come from a client that does not own
        // the order.
        PreferencesUtil.saveClientId(999999, RuntimeEnvironment.getApplication());
        RequestSubmittedActivity waiting = cancelFromMenu(requestId);

        // Waits for a toast that starts with the error text, because placeOrder already left a
        // different toast as the latest one.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(waiting.getString(R.string.error)));
        assertEquals(waiting.getString(R.string.error) + ": ServerError", ShadowToast.getTextOfLatestToast());
        // After the refusal the order stays open and no screen is opened.
        assertEquals("open", Backend.orderStatus(requestId));
        assertNull(shadowOf(waiting).getNextStartedActivity());
    }
}
