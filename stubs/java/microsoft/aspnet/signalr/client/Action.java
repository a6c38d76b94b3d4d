/*
 * Stand-in for the SignalR Java client (not served by any registry these machines reach): a
 * callback that takes one value.
 */
package microsoft.aspnet.signalr.client;

public interface Action<E> {
    void run(E obj) throws Exception;
}
