/*
 * Stand-in for the SignalR Java client (not served by any registry these machines reach): how
 * much a log message matters.
 */
package microsoft.aspnet.signalr.client;

public enum LogLevel {
    Critical,
    Information
}
