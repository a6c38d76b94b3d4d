/*
 * Checks the tracking screen against driver events that the Backend server pushes over two hubs,
 * location changes and arrival, both in the group "client:" plus the driver's user id. track
 * builds the screen from a minimal TakenRequest and waits for both streams; taxiAt pushes a
 * position and waits until the map shows it. One test follows the taxi until it arrives, then
 * checks that the button switches from cancelling to a new request. The other cancels a real order
 * from OrderingTest before any arrival. Hub connections are shut down after each test.
 */
package ee.zalsalix.client.tracker;

import static ee.zalsalix.client.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ee.zalsalix.client.MapsActivity;
import ee.zalsalix.client.R;
import ee.zalsalix.client.common.GsonProvider;
import ee.zalsalix.client.hub.Hub;
import ee.zalsalix.client.hub.HubConnectionHolder;
import ee.zalsalix.client.request.OrderingTest;
import ee.zalsalix.client.request.TakenRequest;
import microsoft.aspnet.signalr.client.ConnectionState;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class DriverTrackingActivityTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @After
    public void closeHubs() {
        HubConnectionHolder.shutdown();
    }

    /** Tracking for the driver, connected to the driver's hubs (group client:<driver user id>). */
    private static DriverTrackingActivity track(int requestId, int driverId) throws Exception {
        // A TakenRequest that holds only the driver's user id, parsed with the app's Gson
        // configuration.
        TakenRequest taken = GsonProvider.getGson().fromJson("{\"driver\":{\"userId\":" + driverId + "}}", TakenRequest.class);
        DriverTrackingActivity tracker = Robolectric.buildActivity(DriverTrackingActivity.class, new Intent()
                .putExtra("takenRequest", taken).putExtra("requestId", requestId)
                .putExtra("requestLocation", new LatLng(33.5731, -7.5898))).setup().get();
        // Both driver hubs must have a stream in this driver's group before anything is pushed to
        // them.
        waitUntil(() -> Backend.openStreams("DriverLocationChangedHub", "client:" + driverId) == 1
                && Backend.openStreams("DriverArrivedHub", "client:" + driverId) == 1);
        return tracker;
    }

    /**
     * Pushes only to driver 91's group, so it pairs with track(..., 91). It waits for two markers,
     * the request first and the taxi second, with the taxi at the pushed latitude. The exact
     * double comparison holds because the latitude travels as the same decimal literal.
     */
    private static Marker taxiAt(GoogleMap map, double latitude) throws Exception {
        Backend.push("DriverLocationChangedHub", "client:91", "locationchanged",
                JsonParser.parseString("{\"latitude\":" + latitude + ",\"longitude\":-7.6}"));
        waitUntil(() -> map.getMarkers().size() == 2 && map.getMarkers().get(1).getPosition().latitude == latitude);
        return map.getMarkers().get(1);
    }

    @Test
    public void taxiMovesOnTheMapUntilItArrives() throws Exception {
        DriverTrackingActivity tracker = track(601, 91);
        GoogleMap map = ((SupportMapFragment) tracker.getFragmentManager().findFragmentById(R.id.map)).getMap();
        List<Marker> markers = map.getMarkers();
        // Before any position arrives, only the request marker is present, at the request
        // latitude.
        assertEquals(1, markers.size());
        assertEquals(33.5731, markers.get(0).getPosition().latitude, 1e-9);

        Marker first = taxiAt(map, 33.58);
        // The taxi marker uses the taxi drawable as its icon.
        assertEquals(R.drawable.taxi, first.getIcon().resourceId);
        Marker second = taxiAt(map, 33.59);
        // A new position replaces the taxi marker rather than adding one, so the count stays two.
        assertTrue(!map.getMarkers().contains(first) && map.getMarkers().contains(second));
        // The camera centres between the request and the taxi: (33.5731 + 33.59) / 2 = 33.58155.
        assertEquals((33.5731 + 33.59) / 2, map.getCameraPosition().target.latitude, 1e-9);

        // The callbacks are registered after connecting, so the map records only later changes,
        // here the disconnects that follow arrival.
        Map<Hub, ConnectionState> states = new ConcurrentHashMap<>();
        for (Hub hub : new Hub[]{Hub.DRIVER_LOCATION_CHANGED, Hub.DRIVER_ARRIVED}) {
            HubConnectionHolder.addStateCallback(hub, (oldState, newState) -> states.put(hub, newState));
        }
        Backend.push("DriverArrivedHub", "client:91", "arrived", new JsonPrimitive(true));
        Button button = tracker.findViewById(R.id.btnCancelOrNewRequst);
        // Arrival switches the button text to new_request and shows the arrival dialog.
        waitUntil(() -> button.getText().toString().equals(tracker.getString(R.string.new_request)));
        assertEquals(tracker.getString(R.string.taxi_arrived_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // After arrival, both driver hubs must end in Disconnected.
        waitUntil(() -> states.get(Hub.DRIVER_LOCATION_CHANGED) == ConnectionState.Disconnected
                && states.get(Hub.DRIVER_ARRIVED) == ConnectionState.Disconnected);

        // Once the taxi has arrived, back is ignored: the screen neither finishes nor starts
        // anything, and only the button leads home.
        tracker.onBackPressed();
        assertTrue(!tracker.isFinishing() && shadowOf(tracker).getNextStartedActivity() == null);
        button.performClick();
        Intent home = shadowOf(tracker).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void beforeArrivalTheButtonCancelsTheOrder() throws Exception {
        // A real order is placed so that the button's cancel reaches an order the server holds.
        int requestId = OrderingTest.placeOrder();
        DriverTrackingActivity tracker = track(requestId, 92);
        // Before arrival the same button cancels the order on the server and then goes home.
        tracker.findViewById(R.id.btnCancelOrNewRequst).performClick();
        waitUntil(() -> "cancelled".equals(Backend.orderStatus(requestId)));
        Intent[] home = new Intent[1];
        waitUntil(() -> (home[0] = shadowOf(tracker).getNextStartedActivity()) != null);
        assertEquals(MapsActivity.class.getName(), home[0].getComponent().getClassName());
    }
}
