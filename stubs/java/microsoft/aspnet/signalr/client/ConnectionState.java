/*
 * Stand-in for the SignalR Java client (not served by any registry these machines reach): the
 * states of a connection.
 */
package microsoft.aspnet.signalr.client;

public enum ConnectionState {
    Connecting,
    Connected,
    Disconnected
}
