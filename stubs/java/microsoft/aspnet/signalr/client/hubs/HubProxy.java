/*
 * Stand-in for the SignalR Java client (not served by any registry these machines reach): one hub
 * of a connection: its event subscriptions, with event names compared ignoring case.
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonElement;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HubProxy {
    private final String hubName;
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    HubProxy(String hubName) {
        this.hubName = hubName;
    }

    String getHubName() {
        return hubName;
    }

    public Subscription subscribe(String eventName) {
        return subscriptions.computeIfAbsent(eventName.toLowerCase(Locale.ROOT), name -> new Subscription());
    }

    public void removeSubscription(String eventName) {
        subscriptions.remove(eventName.toLowerCase(Locale.ROOT));
    }

    void invokeEvent(String eventName, JsonElement[] arguments) throws Exception {
        Subscription subscription = subscriptions.get(eventName.toLowerCase(Locale.ROOT));
        if (subscription != null) {
            subscription.onReceived(arguments);
        }
    }
}
