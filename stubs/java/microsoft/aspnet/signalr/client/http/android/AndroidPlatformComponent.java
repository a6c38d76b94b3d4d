/*
 * Stand-in for the SignalR Java client (not served by any registry these machines reach): the
 * Android platform marker; connections here use the JDK's HttpURLConnection on every platform.
 */
package microsoft.aspnet.signalr.client.http.android;

public class AndroidPlatformComponent {
}
