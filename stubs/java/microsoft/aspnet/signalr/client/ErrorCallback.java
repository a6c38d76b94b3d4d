/*
 * Stand-in for the SignalR Java client (not served by any registry these machines reach): the
 * callback for a connection's errors.
 */
package microsoft.aspnet.signalr.client;

public interface ErrorCallback {
    void onError(Throwable error);
}
