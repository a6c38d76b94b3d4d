/*
 * Keeps one SignalR connection per Hub in a static map and routes listener events to it.
 * addListener loads the Android platform component once and creates a connection the first time a
 * hub is used, with that listener's group token in the query string. It then subscribes the
 * listener to its event on that hub's proxy. All connections log through one ProxyingLogger, and
 * each has an aggregating state listener that callers add callbacks to. A connection that closes
 * without disconnect or shutdown is restarted by a timer after 5000 ms; those two methods set a
 * flag that stops this and drop the map entries.
 */
package ee.zalsalix.client.hub;

import android.content.Context;
import android.util.Log;

import ee.zalsalix.client.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.StateChangedCallback;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

public class HubConnectionHolder {
    private static final String HUB_EVENT_NAME = "requestchanged";
    private static String baseUrl;
    /**
     * Makes Platform.loadPlatformComponent run only once per process; it is read and written only
     * inside the synchronized addListener.
     */
    private static boolean platformComponentLoaded = false;
    /**
     * Holds one entry per hub. createNewConnection adds entries, and disconnect or shutdown
     * removes them, so a later addListener for the same hub builds a new connection.
     */
    private static final Map<Hub, ConnectionDetails> connections = new HashMap<>();
    /**
     * Shared by every connection; the per-hub Logger puts the hub in front of each message before
     * passing it here.
     */
    private static ProxyingLogger logger = new ProxyingLogger();


    /**
     * Synchronized on the class, so two listeners for the same hub cannot both find it missing and
     * build two connections. A second listener for a hub that already has a connection reuses it,
     * and that listener's own group token is never sent.
     */
    public synchronized static void addListener(final BaseHubListener<?> listener, Context context) {
        if (!platformComponentLoaded) {
            Platform.loadPlatformComponent(new AndroidPlatformComponent());
            platformComponentLoaded = true;
        }

        final Hub hub = listener.getHub();
        if (!connections.containsKey(hub)) {
            createNewConnection(listener, context);
        }
        final ConnectionDetails cd = getConnection(hub);
        // Subscribes under the listener's own event name; the proxy then calls listener.run with
        // the event's JSON arguments.
        cd.proxy.subscribe(listener.getEventName()).addReceivedHandler(listener);
    }

    private static void createNewConnection(final BaseHubListener<?> listener, Context context) {
        final Hub hub = listener.getHub();
        Log.d(HubConnectionHolder.class.getSimpleName(), "Creating new connection to hub " + hub);

        // The base URL is read from resources only on the first connection and kept for all later
        // ones.
        if (baseUrl == null) {
            getBaseUrl(context);
        }

        // The token is sent as the connection query string; for example, token client:5:0:42 gives
        // customGroupToken=client:5:0:42.
        String groupQueryParam = "customGroupToken=" + listener.getCustomGroupToken();
        final HubConnection connection = new HubConnection(baseUrl, groupQueryParam, false, new Logger() {
            @Override
            public void log(String message, LogLevel level) {
                logger.log(hub + ": " + message, level);
            }
        });

        // The proxy is bound to the hub's code string, so that string must equal the hub name on
        // the server.
        final HubProxy proxy = connection.createHubProxy(hub.getCode());
        connection.error(new ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                Log.e(HubConnectionHolder.class.getCanonicalName(), "Error on hub '" + hub.getCode() + "': " + error.toString(), error);
            }
        });

        // Attached before start, so callbacks added later through addStateCallback receive every
        // later state change of this connection.
        AggregatingStateChangeListener connectionStateListener = new AggregatingStateChangeListener();
        connection.stateChanged(connectionStateListener);

        final ConnectionDetails cd = new ConnectionDetails(connection, proxy, connectionStateListener);

        // Reconnect after a delay unless the connection was closed on purpose
        connection.closed(new Runnable() {
            @Override
            public void run() {
                if (!cd.disconnectRequested) {
                    // A non-daemon Timer restarts the connection once, 5000 ms after the close,
                    // unless it was disconnected meanwhile. A restart that fails and closes again
                    // sets off another delayed try.
                    new Timer(false).schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (cd.disconnectRequested) {
                                return;
                            }
                            // After a successful restart, only the listener that created this
                            // connection gets onConnectionReopened, not listeners added later for
                            // the same hub.
                            connection.start().done(new Action<Void>() {
                                @Override
                                public void run(Void aVoid) throws Exception {
                                    listener.onConnectionReopened();
                                }
                            });
                        }
                    }, 5000L);
                }
            }
        });
        // Started before the map entry is stored; addListener looks the entry up right after this
        // returns and subscribes.
        connection.start();

        connections.put(hub, cd);
    }

    /**
     * Adds a trailing slash to the resource URL when it is missing, so a value ending in api
     * becomes api/ and one already ending in a slash is kept as is.
     */
    private static void getBaseUrl(Context context) {
        baseUrl = context.getString(R.string.singalrBaseUrl);
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
    }

    /**
     * Sets the flag before stop, so the closed callback that stopping triggers does not schedule a
     * restart. It then removes only the given event's subscription. The whole connection is
     * stopped and forgotten even if other listeners were subscribed to it.
     */
    public static void disconnect(Hub hub, String eventName) {
        if (!connections.containsKey(hub)) {
            Log.d(HubConnectionHolder.class.getSimpleName(), "Trying to execute disconnect() on non-existing connection!");
        } else {
            ConnectionDetails cd = getConnection(hub);
            cd.disconnectRequested = true;
            cd.proxy.removeSubscription(eventName);
            cd.connection.stop();
            connections.remove(hub);
        }
    }

    /**
     * Does nothing when the hub has no connection yet, so call it after addListener for that hub.
     */
    public static void addStateCallback(Hub hub, StateChangedCallback callback) {
        ConnectionDetails cd = getConnection(hub);
        if (cd != null) {
            cd.stateChangeListener.addCallback(callback);
        }
    }

    /**
     * Returns null for a hub that is not in the map.
     */
    private static ConnectionDetails getConnection(Hub hub) {
        return connections.get(hub);
    }

    public static ProxyingLogger getLogger() {
        return logger;
    }

    /**
     * Unlike disconnect, this removes no subscriptions and calls connection.disconnect. Each flag
     * is set first, so the delayed restart is skipped, and the map is cleared after the loop
     * rather than through the iterator.
     */
    public static void shutdown() {
        Iterator<Hub> keys = connections.keySet().iterator();
        while(keys.hasNext()) {
            Hub hub = keys.next();
            ConnectionDetails cd = getConnection(hub);
            cd.disconnectRequested = true;
            cd.connection.disconnect();
        }
        connections.clear();
    }

    /**
     * Writes each message to Android's debug log with the current time in front, then passes the
     * original message and level to every subscriber. A subscriber added twice gets each message
     * twice, and remove takes out one occurrence.
     */
    public static class ProxyingLogger implements Logger {
        private List<Logger> subscribers = new ArrayList<>();

        @Override
        public void log(String message, LogLevel level) {
            Log.d(HubConnectionHolder.class.getCanonicalName(), new Date().toString() + ": " + message);
            for (Logger subscriber : subscribers) {
                subscriber.log(message, level);
            }
        }

        public void addSubscriber(Logger subscriber) {
            subscribers.add(subscriber);
        }

        public void removeSubscriber(Logger subscriber) {
            subscribers.remove(subscriber);
        }
    }

    /**
     * Everything kept for one hub: the connection, the proxy used for subscriptions, and the
     * listener that forwards its state changes.
     */
    private static class ConnectionDetails {
        final HubConnection connection;
        final HubProxy proxy;
        final AggregatingStateChangeListener stateChangeListener;
        /**
         * Set only by disconnect and shutdown. It is checked by the closed callback and by the
         * delayed restart to stop the reconnect.
         */
        public volatile boolean disconnectRequested;

        private ConnectionDetails(HubConnection connection, HubProxy proxy, AggregatingStateChangeListener stateChangeListener) {
            this.connection = connection;
            this.proxy = proxy;
            this.stateChangeListener = stateChangeListener;
        }
    }

    /**
     * Forwards each state change of one connection to its callbacks in the order they were added;
     * addCallback skips a callback already present by equals.
     */
    private static class AggregatingStateChangeListener implements StateChangedCallback {
        private List<StateChangedCallback> callbacks = new ArrayList<>();

        public void addCallback(StateChangedCallback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void stateChanged(ConnectionState oldState, ConnectionState newState) {
            for (StateChangedCallback callback : callbacks) {
                callback.stateChanged(oldState, newState);
            }
        }
    }
}
