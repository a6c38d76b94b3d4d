/*
 * Turns a SignalR hub event into a typed callback. run reads the first JSON argument with the
 * shared Gson into the class given at construction and passes it to onMessage. Subclasses name the
 * hub, the event and the group token that HubConnectionHolder uses.
 */
package ee.zalsalix.client.hub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import ee.zalsalix.client.common.GsonProvider;

import microsoft.aspnet.signalr.client.Action;

public abstract class BaseHubListener<T> implements Action<JsonElement[]> {
    private final Gson gson = GsonProvider.getGson();
    private final Class<T> clazz;

    public BaseHubListener(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public void run(JsonElement[] jsonElements) throws Exception {
        // Only the first argument is read, and an empty array throws here.
        final T obj = gson.fromJson(jsonElements[0], clazz);
        onMessage(obj);
    }

    public void onConnectionReopened() {

    }

    public abstract void onMessage(T obj);

    public abstract Hub getHub();

    public abstract String getEventName();

    public abstract String getCustomGroupToken();
}
