/*
 * Exercises the shared hub connections kept by HubConnectionHolder against the Backend server,
 * whose open streams, pushes and closes the tests drive and inspect. Each test registers Listener
 * instances and state callbacks on the holder, acts on the server side, then checks the counters
 * and recorded states. The holder is static and outlives a test, so closeHubs shuts it down after
 * every test and no connection or callback carries over into the next one.
 */
package ee.zalsalix.client.hub;

import static ee.zalsalix.client.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class HubConnectionHolderTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @After
    public void closeHubs() {
        HubConnectionHolder.shutdown();
    }

    /**
     * Counts what the holder delivers for one hub: messages decoded as Boolean, and reopened
     * connections. The group token selects the server group the stream joins, as the openStreams
     * checks keyed by that token show. The counters are atomic because the test thread polls them
     * while the callbacks update them.
     */
    private static class Listener extends BaseHubListener<Boolean> {
        final Hub hub;
        final String group;
        final AtomicInteger messages = new AtomicInteger();
        final AtomicInteger reopened = new AtomicInteger();

        Listener(Hub hub, String group) {
            super(Boolean.class);
            this.hub = hub;
            this.group = group;
        }

        @Override
        public void onMessage(Boolean obj) {
            messages.incrementAndGet();
        }

        @Override
        public void onConnectionReopened() {
            reopened.incrementAndGet();
        }

        @Override
        public Hub getHub() {
            return hub;
        }

        @Override
        public String getEventName() {
            return "arrived";
        }

        @Override
        public String getCustomGroupToken() {
            return group;
        }
    }

    @Test
    public void closedByTheServerReconnectsButNotAfterDisconnectOrShutdown() throws Exception {
        Listener arrived = new Listener(Hub.DRIVER_ARRIVED, "test:reconnect");
        Listener located = new Listener(Hub.DRIVER_LOCATION_CHANGED, "test:shutdown");
        HubConnectionHolder.addListener(arrived, RuntimeEnvironment.getApplication());
        HubConnectionHolder.addListener(located, RuntimeEnvironment.getApplication());
        // CopyOnWriteArrayList, because the callback appends while the test thread reads and later
        // copies the list.
        List<ConnectionState> states = new CopyOnWriteArrayList<>();
        HubConnectionHolder.addStateCallback(Hub.DRIVER_ARRIVED, (oldState, newState) -> states.add(newState));
        List<ConnectionState> locatedStates = new CopyOnWriteArrayList<>();
        HubConnectionHolder.addStateCallback(Hub.DRIVER_LOCATION_CHANGED, (oldState, newState) -> locatedStates.add(newState));
        // Both listeners need an open stream in their own group before the server closes anything;
        // otherwise the close below would reach nothing.
        waitUntil(() -> Backend.openStreams("DriverArrivedHub", "test:reconnect") == 1
                && Backend.openStreams("DriverLocationChangedHub", "test:shutdown") == 1);

        Backend.closeStreams("DriverArrivedHub");
        long closedAt = System.currentTimeMillis();
        waitUntil(() -> arrived.reopened.get() == 1);
        // The reopen must come no sooner than about five seconds after the server closed the
        // stream; the 100 ms below 5000 allows for timer granularity.
        assertTrue(System.currentTimeMillis() - closedAt >= 4900);
        assertTrue(states.containsAll(Arrays.asList(ConnectionState.Disconnected, ConnectionState.Connecting, ConnectionState.Connected)));
        // A push after the reopen shows that the restored stream rejoined the same group.
        Backend.push("DriverArrivedHub", "test:reconnect", "arrived", new JsonPrimitive(true));
        waitUntil(() -> arrived.messages.get() == 1);

        // Cleared so that the final assertion sees only what the disconnect below produces on this
        // hub.
        states.clear();
        // Closed by the server, then shut down before the delayed restart is due.
        Backend.closeStreams("DriverLocationChangedHub");
        waitUntil(() -> locatedStates.contains(ConnectionState.Disconnected));
        // The short pause lets the located hub's restart become pending but not yet due when
        // shutdown runs.
        Thread.sleep(200);
        HubConnectionHolder.disconnect(Hub.DRIVER_ARRIVED, "arrived");
        HubConnectionHolder.shutdown();
        // Six seconds is longer than the roughly five-second restart delay checked above, so any
        // restart that survived the disconnect or the shutdown would have happened by now.
        Thread.sleep(6000);
        // Exactly one Disconnected, with no Connecting after it, means the explicit disconnect
        // scheduled no reconnect.
        assertEquals(Arrays.asList(ConnectionState.Disconnected), new ArrayList<>(states));
        assertEquals(1, arrived.reopened.get());
        assertEquals(0, located.reopened.get());
        assertEquals(0, Backend.openStreams("DriverLocationChangedHub", "test:shutdown"));
    }

    @Test
    public void proxyingLoggerPassesConnectionMessagesToCurrentSubscribers() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        Logger subscriber = (message, level) -> received.add(level + " " + message);
        HubConnectionHolder.getLogger().addSubscriber(subscriber);
        HubConnectionHolder.addListener(new Listener(Hub.DRIVER_ARRIVED, "test:logger"), RuntimeEnvironment.getApplication());
        // Subscribers get the level name, a space and the message, so the new connection's state
        // change arrives as this exact line.
        waitUntil(() -> received.contains("Information DRIVER_ARRIVED: State Connecting -> Connected"));
        HubConnectionHolder.getLogger().removeSubscriber(subscriber);
        // A message logged after removal must not reach the subscriber, so the count taken here
        // must stay the same.
        int seen = received.size();
        HubConnectionHolder.getLogger().log("closed", LogLevel.Critical);
        assertEquals(seen, received.size());
    }
}
