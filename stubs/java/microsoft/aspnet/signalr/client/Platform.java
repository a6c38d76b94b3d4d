/*
 * Stand-in for the SignalR Java client (not served by any registry these machines reach): the
 * process-wide platform component, kept once loaded.
 */
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class Platform {
    private static AndroidPlatformComponent platformComponent;

    public static void loadPlatformComponent(AndroidPlatformComponent component) {
        platformComponent = component;
    }
}
