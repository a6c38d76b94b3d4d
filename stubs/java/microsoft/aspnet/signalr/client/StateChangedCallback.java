/*
 * Stand-in for the SignalR Java client (not served by any registry these machines reach): the
 * callback for a connection's state changes.
 */
package microsoft.aspnet.signalr.client;

public interface StateChangedCallback {
    void stateChanged(ConnectionState oldState, ConnectionState newState);
}
