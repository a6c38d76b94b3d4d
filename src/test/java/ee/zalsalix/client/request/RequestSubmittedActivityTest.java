/*
 * Checks what the waiting screen does when the Backend server reports, on the HUB hub, that a
 * driver took the order: it posts a notification and opens DriverTrackingActivity with the
 * driver's details. takenBy builds the screen, waits for its stream in the order's group, pushes
 * the taken message and returns the tracking intent, which the tests then build into a tracker
 * screen. One test sends a full driver record and another a bare one, to show that a missing
 * phone, car or arrival time leaves its views and notification action out. Hub connections are
 * shut down after each test.
 */
package ee.zalsalix.client.request;

import static ee.zalsalix.client.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ee.zalsalix.client.MapsActivity;
import ee.zalsalix.client.R;
import ee.zalsalix.client.SelfFinishingActivity;
import ee.zalsalix.client.hub.HubConnectionHolder;
import ee.zalsalix.client.tracker.DriverTrackingActivity;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class RequestSubmittedActivityTest {
    private static final String HUB = "ClientWebRequestIsTakenByDriverHub";

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @After
    public void closeHubs() {
        HubConnectionHolder.shutdown();
    }

    /** Waits for the order on the hub, pushes that a driver took it; returns the tracking intent. */
    private static Intent takenBy(String driverJson, int requestId, RequestSubmittedActivity[] waiting) throws Exception {
        // The screen gets requestId and requestLocation. Its hub group ends with the request id,
        // so each test uses its own id to keep its pushes apart.
        waiting[0] = Robolectric.buildActivity(RequestSubmittedActivity.class, new Intent()
                .putExtra("requestId", requestId).putExtra("requestLocation", new LatLng(33.5731, -7.5898))).setup().get();
        String group = "client:6143:0:" + requestId;
        waitUntil(() -> Backend.openStreams(HUB, group) == 1);
        // The driver object appears both at the top level and inside taxiRequest. An estimated
        // arrival time is added only when the driver JSON has phoneNumber, so the full record gets
        // one and the bare record gets none.
        String message = "{\"driver\":" + driverJson + ",\"taxiRequest\":{\"driver\":" + driverJson
                + (driverJson.contains("phoneNumber") ? ",\"driverEstimatedArrivalTime\":\"2026-12-12T14:05:00\"" : "") + "}}";
        // push returns how many streams received the event; 1 means the screen was subscribed to
        // exactly this group.
        assertEquals(1, Backend.push(HUB, group, "requestistaken", JsonParser.parseString(message)));
        Intent[] tracking = new Intent[1];
        waitUntil(() -> (tracking[0] = shadowOf(waiting[0]).getNextStartedActivity()) != null);
        assertEquals(DriverTrackingActivity.class.getName(), tracking[0].getComponent().getClassName());
        assertEquals(requestId, tracking[0].getIntExtra("requestId", 0));
        return tracking[0];
    }

    private static Notification notification(Context context) {
        // Reads the notification the screen posted under id 17, through Robolectric's shadow of
        // the notification manager.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17);
    }

    @Test
    public void takenOrderNotifiesAndOpensTrackingWithTheDriver() throws Exception {
        RequestSubmittedActivity[] waiting = new RequestSubmittedActivity[1];
        Intent tracking = takenBy("{\"userId\":77,\"firstName\":\"Youssef\",\"lastName\":\"Amrani\",\"phoneNumber\":\"+212611122233\","
                + "\"car\":{\"color\":\"white\",\"model\":\"Dacia Logan\",\"registrationNumber\":\"12345-A-6\"}}", 501, waiting);

        Notification notification = notification(waiting[0]);
        assertEquals(waiting[0].getString(R.string.request_accepted_title), notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is the arrival time as hours and minutes, a newline, then colour, model and
        // registration number separated by spaces.
        assertEquals("14:05\nwhite Dacia Logan 12345-A-6", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, notification.actions.length);
        assertEquals(waiting[0].getString(R.string.call_driver), notification.actions[0].title.toString());
        // Tapping the notification opens SelfFinishingActivity, which must already be finishing
        // right after create.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SelfFinishingActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(SelfFinishingActivity.class, opened).create().get().isFinishing());

        DriverTrackingActivity tracker = Robolectric.buildActivity(DriverTrackingActivity.class, tracking).setup().get();
        assertEquals("white Dacia Logan 12345-A-6", ((TextView) tracker.findViewById(R.id.taxi_info)).getText().toString());
        assertEquals("Youssef Amrani", ((TextView) tracker.findViewById(R.id.driver_info)).getText().toString());
        assertEquals("14:05", ((TextView) tracker.findViewById(R.id.arrival_time)).getText().toString());
        assertEquals("+212611122233", ((TextView) tracker.findViewById(R.id.phone)).getText().toString());
        // Tapping the phone opens the dialer with a tel: URI. ACTION_DIAL only fills in the number
        // and needs no call permission.
        tracker.findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(tracker).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+212611122233", dial.getDataString());
    }

    @Test
    public void absentDetailsAreLeftOut() throws Exception {
        RequestSubmittedActivity[] waiting = new RequestSubmittedActivity[1];
        Intent tracking = takenBy("{\"userId\":78,\"firstName\":\"Karim\"}", 502, waiting);

        // With no phone number the notification has no actions at all, so actions is null rather
        // than an empty array.
        assertNull(notification(waiting[0]).actions);
        DriverTrackingActivity tracker = Robolectric.buildActivity(DriverTrackingActivity.class, tracking).setup().get();
        // No car hides the taxi info row. A first name alone keeps the driver row visible. With no
        // arrival time or phone, their icons are hidden.
        assertEquals(View.GONE, tracker.findViewById(R.id.layout_taxi_info).getVisibility());
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.layout_driver_info).getVisibility());
        assertEquals(View.GONE, tracker.findViewById(R.id.icon_arrival_time).getVisibility());
        assertEquals(View.GONE, tracker.findViewById(R.id.icon_phone).getVisibility());
    }

    @Test
    public void newOrderAndBackGoHome() {
        RequestSubmittedActivity waiting = Robolectric.buildActivity(RequestSubmittedActivity.class,
                new Intent().putExtra("requestId", 503)).setup().get();
        // The new-order button and the back key both lead to MapsActivity.
        waiting.findViewById(R.id.btnNewOrder).performClick();
        assertEquals(MapsActivity.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
        waiting.onBackPressed();
        assertEquals(MapsActivity.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
    }
}
