/*
 * Stand-in for the SignalR Java client (not served by any registry these machines reach): where a
 * connection writes its log.
 */
package microsoft.aspnet.signalr.client;

public interface Logger {
    void log(String message, LogLevel level);
}
